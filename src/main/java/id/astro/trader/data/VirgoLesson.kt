/*
 * Holds one lesson record: its text, the evidence trades behind it, R-impact statistics, and
 * either a suggestion or a reason none is given.
 */
package id.astro.trader.data

/**
 * Only id is required; avgRImpact, medianRImpact and suggestion default to null, so a missing
 * value stays distinct from zero.
 */
data class VirgoLesson(
    val id: String,
    val title: String = "",
    val detail: String = "",
    val reason: String = "",
    val evidenceTradeIds: List<String> = emptyList(),
    val evidenceTrades: List<EvidenceTrade> = emptyList(),
    val evidenceN: Int = 0,
    val avgRImpact: Double? = null,
    val medianRImpact: Double? = null,
    val exampleTrades: List<ExampleTrade> = emptyList(),
    val tradesAnalyzed: Int = 0,
    val suggestion: VirgoSuggestion? = null,
    val noSuggestionReason: String = "",
    val evidenceTruncated: Boolean = false,
    val severity: String = "",
    val createdAt: String = ""
)
