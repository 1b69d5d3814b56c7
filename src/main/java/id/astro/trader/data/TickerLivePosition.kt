/*
 * Groups a position's side and three prices; positionId may be null.
 */
package id.astro.trader.data

data class TickerLivePosition(
    val positionId: String?,
    val side: String,
    val entry: Double,
    val sl: Double,
    val tp: Double
)
