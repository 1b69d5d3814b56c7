/*
 * Immutable report object with counts, profit totals, a best parameter change and the list of
 * NearMissTrade rows; it only holds values and computes nothing.
 */
package id.astro.trader.data

/**
 * Every field has a default, so NearMissSummary() gives an empty report with threshold 80.0, zero
 * counts and no trades, and both best values start as null.
 */
data class NearMissSummary(
    val thresholdPct: Double = 80.0,
    val tradesTotal: Int = 0,
    val tradesMeasured: Int = 0,
    val tradesUnmeasured: Int = 0,
    val nearCount: Int = 0,
    val nearPnl: Double = 0.0,
    val tsCurrentSavedUsd: Double = 0.0,
    val tsCurrentNSim: Int = 0,
    val tsBestParamKey: String = "",
    val tsBestNewValue: String = "",
    val tsBestSavedUsd: Double? = null,
    val tsBestExpectedR: Double? = null,
    val summaryText: String = "",
    val noSuggestionReason: String = "",
    val trades: List<NearMissTrade> = emptyList(),
)
