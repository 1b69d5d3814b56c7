package id.astro.trader.data

/** Volatility snapshot (atr/spread/thresholds). All fields default to zero / false. */
data class VolatilityOverlay(
    val atr: Double = 0.0,
    val atrMin: Double = 0.0,
    val atrMax: Double = 0.0,
    val spread: Double = 0.0,
    val maxSpread: Double = 0.0,
    val atrOk: Boolean = false,
    val spreadOk: Boolean = false,
)
