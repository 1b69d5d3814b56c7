/*
 * Value holder for one per-symbol statistics row, with a sign flag for net.
 */
package id.astro.trader.data

data class AssetStatRow(
    val symbol: String,
    val trades: String,
    val net: String,
    val netPositive: Boolean = true
)
