/*
 * One row of preformatted text figures; only avgR has a default, a dash.
 */
package id.astro.trader.data

data class EvalGroupRow(
    val label: String,
    val trades: String,
    val winrate: String,
    val net: String,
    val duration: String,
    val maxDd: String,
    val avgR: String = "-"
)
