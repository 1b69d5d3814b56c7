package id.astro.trader.data

/**
 * Overlay indicator series + OHLC-derived reference levels untuk chart.
 *
 * `strategy` menentukan kombinasi field yang terisi; indicators untuk
 * strategy lain di-leave kosong.
 */
data class ChartIndicators(
    val strategy: String = "",
    val emaFast: List<ChartPoint> = emptyList(),
    val emaSlow: List<ChartPoint> = emptyList(),
    /** EMA_mid (pullback). */
    val emaMid: List<ChartPoint> = emptyList(),
    val rsi: List<ChartPoint> = emptyList(),
    val vwap: List<ChartPoint> = emptyList(),
    val donchianHigh: List<ChartPoint> = emptyList(),
    val donchianLow: List<ChartPoint> = emptyList(),
    /** EMA series dari HTF bar (same-pair, timeframe lebih besar). */
    val emaFastHtf: List<ChartPoint> = emptyList(),
    val emaSlowHtf: List<ChartPoint> = emptyList(),
    val latestEmaFast: Double? = null,
    val latestEmaSlow: Double? = null,
    /** Nilai terakhir EMA_mid (pullback). */
    val latestEmaMid: Double? = null,
    /** Nilai terakhir EMA HTF fast/slow. */
    val latestEmaFastHtf: Double? = null,
    val latestEmaSlowHtf: Double? = null,
    val latestRsi: Double? = null,
    val latestVwap: Double? = null,
    // Extreme breakout/swing levels + timestamps kapan extreme didapat.
    val breakoutHigh: Double? = null,
    val breakoutLow: Double? = null,
    val breakoutHighTs: Long = 0L,
    val breakoutLowTs: Long = 0L,
    val swingHigh: Double? = null,
    val swingLow: Double? = null,
    val swingHighTs: Long = 0L,
    val swingLowTs: Long = 0L,
    // OHLC-derived reference lines.
    // - buyTrigger / sellTrigger: level entry.
    // - allowedSides: gate arah trade. Empty = tidak ada gate.
    // - lookback: N bar window untuk calc.
    // - tpR: TP distance multiplier.
    val buyTrigger: Double? = null,
    val sellTrigger: Double? = null,
    val allowedSides: List<String> = emptyList(),
    val lookback: Int = 0,
    val tpR: Double? = null
)
