/*
 * Immutable bundle of four display strings plus one AgentLabelTint category.
 */
package id.astro.trader.ui.screens

data class ModalLlmVerdict(
    val mainLine: String,
    val mainTint: AgentLabelTint,
    val sensorLine: String,
    val monitorHeader: String,
    val vonisRowLabel: String
)
