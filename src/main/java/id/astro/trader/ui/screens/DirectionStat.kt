/*
 * Private, immutable per-direction trade summary; pf and rr are stored as strings.
 */
package id.astro.trader.ui.screens

private data class DirectionStat(
    val direction: String,
    val trades: Int,
    val net: Double,
    val winrate: Double,
    val pf: String,
    val rr: String
)
