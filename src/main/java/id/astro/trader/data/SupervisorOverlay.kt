/*
 * Immutable snapshot of gates, up and down scores, and a verdict.
 */
package id.astro.trader.data

/**
 * Scores default to 0, minScore to 60 and minGap to 10.
 */
data class SupervisorOverlay(
    val gates: List<SupervisorGate> = emptyList(),
    val scoreUp: Int = 0,
    val scoreDown: Int = 0,
    val minScore: Int = 60,
    val minGap: Int = 10,
    val verdict: String = "",
    val direction: String = ""
)
