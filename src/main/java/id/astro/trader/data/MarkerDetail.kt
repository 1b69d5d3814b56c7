/*
 * Holds one detail record as an immutable data class whose all-default instance describes a
 * not-found record with status unknown and strategy Manual.
 */
package id.astro.trader.data

/**
 * Numeric fields default to null rather than zero, so an absent price, lot or profit stays
 * distinct from a real zero; most text fields default to empty strings.
 */
data class MarkerDetail(
    val found: Boolean = false,
    val status: String = "unknown",
    val positionId: Long? = null,
    val dealId: Long? = null,
    val side: String = "",
    val strategy: String = "Manual",
    val strategyLabel: String = "Manual",
    val entry: Double? = null,
    val stopLoss: Double? = null,
    val takeProfit: Double? = null,
    val lot: Double? = null,
    val openTime: String = "",
    val exitPrice: Double? = null,
    val closeTime: String = "",
    val pnl: Double? = null,
    val currency: String = "",
    val closeReason: String = "",
    val closeReasonNote: String = "",
    val outcome: String = "",
    val floatingPnl: Double? = null,
    val currentPrice: Double? = null,
    val note: String = ""
)
