/*
 * Immutable legend entry for one strategy.
 */
package id.astro.trader.data

/**
 * Every parameter has a default, so callers may omit any; detail and lastTrade then stay null.
 */
data class StrategyLegendItem(
    val id: String = "",
    val label: String = "",
    val enabled: Boolean = true,
    val state: String = "",
    val direction: String = "",
    val condition: String = "",
    val waiting: String = "",
    val short: String = "",
    val detail: StrategyDetail? = null,
    val lastTrade: StrategyLastTrade? = null
)
