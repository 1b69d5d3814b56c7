/*
 * Holds one market regime reading from a fast and a slow EMA, which default to 20 and 50 periods
 * on M5.
 */
package id.astro.trader.data

/**
 * adx is nullable, so a missing reading stays distinct from 0.0.
 */
data class RegimeOverlay(
    val state: String = "",
    val direction: String = "",
    val emaFast: Double = 0.0,
    val emaSlow: Double = 0.0,
    val emaFastN: Int = 20,
    val emaSlowN: Int = 50,
    val gap: Double = 0.0,
    val gapThreshold: Double = 0.0,
    val atrHtf: Double = 0.0,
    val tf: String = "M5",
    val broken: Boolean = false,
    val brokenDir: String = "",
    val adx: Double? = null,
    val adxReading: String = "",
)
