package id.astro.trader.data

/**
 * Status proteksi Guardian. Read-only.
 */
data class GuardianStatus(
    val active: Boolean = false,
    val positionId: String? = null,
    val state: String = "tidak_diketahui",
    val reason: String = "",
    val progressR: Double? = null,      // profit saat ini dalam satuan R
    val peakProgressR: Double? = null,  // profit terbaik yang pernah dicapai (dalam R)
    val retraceR: Double? = null,       // profit turun berapa R dari puncak
    val distSlR: Double? = null,
    val distTpR: Double? = null,
    val distTpAtr: Double? = null,
    val regime: String? = null,
    val adx: Double? = null,
    val slLocked: Double? = null,
    val tpTightened: Boolean = false,
    val lastAction: String? = null,
    val lastActionAt: String? = null,
    val floatingUsd: Double? = null,
    val gatePower: Boolean = false,
    val gateAiEnabled: Boolean = false,
)
