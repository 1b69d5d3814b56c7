/*
 * Summary totals with rates and ratios kept as preformatted text, counts as Ints, and a separate
 * netNegative flag for the net.
 */
package id.astro.trader.data

data class EvalSummary(
    val name: String = "-", val rank: Int = 0, val net: String = "-",
    val totalProfitPct: String = "", val totalTrades: Int = 0,
    val wins: Int = 0, val losses: Int = 0, val winrate: String = "0%",
    val pf: String = "-", val rr: String = "-",
    val netNegative: Boolean = false
)
