/*
 * Holds one proposed change of a keyed parameter from an old to a new string value, with its
 * status, timestamps and trade evidence.
 */
package id.astro.trader.data

/**
 * Only id is required; evidenceN is not tied to either evidence list's size.
 */
data class VirgoProposal(
    val id: String,
    val lessonId: String = "",
    val title: String = "",
    val reason: String = "",
    val paramAgent: String = "",
    val paramKey: String = "",
    val oldValue: String = "",
    val newValue: String = "",
    val expectedRPerTrade: Double? = null,
    val status: ProposalStatus = ProposalStatus.UNKNOWN,
    val source: String = "",
    val createdAt: String = "",
    val appliedAt: String = "",
    val evidenceTradeIds: List<String> = emptyList(),
    val evidenceTrades: List<EvidenceTrade> = emptyList(),
    val evidenceN: Int = 0,
    val avgRImpact: Double? = null,
    val evidenceTruncated: Boolean = false,
)
