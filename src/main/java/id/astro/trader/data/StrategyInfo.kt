/*
 * Holds one trading strategy's settings and indicator names; every field except name has a
 * default, so Kotlin code can build one from a name alone.
 */
package id.astro.trader.data

data class StrategyInfo(
    val name: String,
    val role: String = "",
    val enabled: Boolean = true,
    val allow_long: Boolean = true,
    val allow_short: Boolean = true,
    val body_atr: Double = 0.0,
    val ema: Int = 0,
    val ema2: Int = 0,
    val lookback: Int = 0,
    val max_sl_atr: Double = 0.0,
    val retrace_enabled: Boolean = false,
    val retrace_pct: Double = 0.0,
    val sl_buffer_atr: Double = 0.0,
    val tp_r_mult: Double = 0.0,
    val indicators: List<String> = emptyList()
)
