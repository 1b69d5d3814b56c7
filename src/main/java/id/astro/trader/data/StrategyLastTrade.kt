/*
 * Records one strategy trade as a value. Every field has a default, either an empty string or
 * null.
 */
package id.astro.trader.data

data class StrategyLastTrade(
    val date: String = "",
    val time: String = "",
    val direction: String = "",
    val entry: Double? = null,
    val lot: Double? = null,
    val stopLoss: Double? = null,
    val takeProfit: Double? = null,
    val orderId: Long? = null
)
