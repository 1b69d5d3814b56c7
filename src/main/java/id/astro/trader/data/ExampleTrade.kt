package id.astro.trader.data

/**
 * 1 entri contoh trade. Field r dan pnl nullable karena boleh tidak ada.
 */
data class ExampleTrade(
    val tradeId: String = "",
    val date: String = "",
    val closeTime: String = "",
    val strategy: String = "",
    val r: Double? = null,
    val pnl: Double? = null,
)
