/*
 * Immutable statistics row for one strategy, with its figures kept as strings.
 */
package id.astro.trader.data

/**
 * Only netPositive has a default, which is true.
 */
data class StrategyStatRow(
    val strategy: String,
    val trades: String,
    val net: String,
    val winrate: String,
    val pf: String,
    val rr: String,
    val netPositive: Boolean = true
)
