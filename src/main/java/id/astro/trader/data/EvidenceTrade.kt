package id.astro.trader.data

/**
 * Ringkasan 1 trade leg. Field pnl dan r nullable karena boleh tidak ada.
 */
data class EvidenceTrade(
    val tradeId: String,
    val side: String = "",
    val result: String = "",
    val pnl: Double? = null,
    val r: Double? = null,
)
