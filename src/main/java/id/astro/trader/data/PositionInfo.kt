/*
 * Describes the state of a trade; the defaults mean no trade on XAUUSD with no floating profit or
 * loss.
 */
package id.astro.trader.data

data class PositionInfo(
    val state:       String  = "No Trade",
    val symbol:      String  = "XAUUSD",
    val floating_pnl: Double? = null
)
