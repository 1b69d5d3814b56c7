/*
 * Immutable per-trade row, as held in NearMissSummary.trades.
 */
package id.astro.trader.data

/**
 * Only tradeId is required; the numeric fields default to null, so a missing value stays distinct
 * from zero.
 */
data class NearMissTrade(
    val tradeId: String,
    val side: String = "",
    val date: String = "",
    val mfeTpPct: Double? = null,
    val maeSlPct: Double? = null,
    val pnl: Double? = null,
    val exitReason: String = "",
    val tsExitPrice: Double? = null,
    val tsExitReason: String = "",
    val tsPnl: Double? = null,
    val tsR: Double? = null,
)
