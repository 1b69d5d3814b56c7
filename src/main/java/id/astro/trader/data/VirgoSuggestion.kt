/*
 * Mirrors VirgoProposal's parameter change fields, each defaulting to empty or null.
 */
package id.astro.trader.data

data class VirgoSuggestion(
    val paramAgent: String = "",
    val paramKey: String = "",
    val oldValue: String = "",
    val newValue: String = "",
    val expectedRPerTrade: Double? = null,
)
