/*
 * Holds one AI agent's card as an immutable data class, so changing any field means building a new
 * instance, for example through the generated copy().
 */
package id.astro.trader.data

/**
 * Every property has a default, so calling AiAgentCard() with no arguments gives a blank card:
 * status "netral", confirmed false, empty lists and the other strings empty.
 */
data class AiAgentCard(
    val agent: String = "",
    val role: String = "",
    val verdict: String = "",
    val status: String = "netral",
    val activity: String = "",
    val liveLines: List<String> = emptyList(),
    val lastEvalAt: String = "",
    val monitorData: List<AgentDataRow> = emptyList(),
    val confidence: String = "",
    val verdictMark: String = "",
    val verdictMarkColor: String = "",
    val verdictLabel: String = "",
    val direction: String = "",
    val strategy: String = "",
    val strategyLabel: String = "",
    val confirmed: Boolean = false,
    val llmNote: String = "",
    val llmNoteBarTs: String = "",
    val llmNoteAt: String = "",
)
