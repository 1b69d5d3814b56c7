/*
 * Wraps a list of strategies that is empty by default, with an optional mode and sample flag.
 */
package id.astro.trader.data

data class StrategiesResponse(
    val strategies: List<StrategyInfo> = emptyList(),
    val mode:       String? = null,
    val sample:     Boolean? = null
)
