/*
 * Bundles analyst entries with up and down scores, default thresholds 60 and 10, consensus flag,
 * direction and nullable confidence.
 */
package id.astro.trader.data

data class ProbabilityOverlay(
    val analysts: List<ProbabilityAnalyst> = emptyList(),
    val scoreUp: Int = 0,
    val scoreDown: Int = 0,
    val minScore: Int = 60,
    val minGap: Int = 10,
    val consensus: Boolean = false,
    val direction: String = "",
    val confidence: String? = null,
)
