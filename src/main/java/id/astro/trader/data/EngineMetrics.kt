/*
 * Carries one immutable snapshot of engine activity, from connection and counters to last-tick
 * details, llm fields and atrM5; the default instance reads as disconnected with nothing counted.
 */
package id.astro.trader.data

data class EngineMetrics(
    val connected: Boolean = false,
    val ticks: Int = 0,
    val evaluations: Int = 0,
    val bars: Int = 0,
    val lastTickAt: String = "",
    val lastTickAgeMs: Int? = null,
    val lastTickPrice: Double? = null,
    val lastEvalAt: String = "",
    val newsItems: Int = 0,
    val note: String = "",
    val aiEnabled: Boolean = false,
    val llmStatus: String = "",
    val llmStatusLabel: String = "",
    val llmDirection: String = "",
    val llmStrength: Int = 0,
    val llmReason: String = "",
    val llmTokens: Int? = null,
    val llmLastAt: String = "",
    val llmLastError: String = "",
    val atrM5: Double? = null,
)
