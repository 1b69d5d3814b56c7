/*
 * One funnel step with a label, a text value and an ok flag.
 */
package id.astro.trader.data

data class StrategyFunnelStep(
    val label: String = "",
    val value: String = "",
    val ok: Boolean = false,
)
