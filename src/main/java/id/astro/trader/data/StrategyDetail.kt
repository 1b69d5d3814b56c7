/*
 * Bundles a strategy's funnel steps, parameters and ADX state; every field defaults, so an empty
 * instance has no ADX value and all flags false.
 */
package id.astro.trader.data

data class StrategyDetail(
    val funnel: List<StrategyFunnelStep> = emptyList(),
    val params: List<StrategyParam> = emptyList(),
    // Indikator ADX (null = tak diketahui)
    val adx: Double? = null,
    val adxReading: String = "",
    val adxRelevant: Boolean = false,
    val adxGateOn: Boolean = false,
    val adxBlocked: Boolean = false,
)
