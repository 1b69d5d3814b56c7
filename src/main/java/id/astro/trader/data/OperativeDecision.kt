/*
 * Bundles one decision: action, labels, bar identity, optional blocking, rule and llm parts, and
 * rejection fields.
 */
package id.astro.trader.data

/**
 * Nested parts are null when absent, and text fields default to empty.
 */
data class OperativeDecision(
    val source: String = "",
    val action: String = "",
    val supervisorLabel: String = "",
    val executorLabel: String = "",
    val barTs: String = "",
    val barLabel: String = "",
    val blockedBy: OperativeBlockedBy? = null,
    val rule: OperativeRule? = null,
    val llm: OperativeLlm? = null,
    val rejectionReason: String = "",
    val rejectedDirection: String = ""
)
