/*
 * Role, verdict and direction strings for one analyst entry, all empty by default.
 */
package id.astro.trader.data

data class ProbabilityAnalyst(
    val role: String = "",
    val verdict: String = "",
    val direction: String = "",
)
