/*
 * Counts, a numeric pnl and a text summary, all defaulting to zero or empty.
 */
package id.astro.trader.data

data class EvaluatorOverlay(
    val closedToday: Int = 0, val wins: Int = 0, val losses: Int = 0, val pnl: Double = 0.0,
    val summary: String = ""
)
