/*
 * Verdict, integer score, strategy and barTs, defaulting to empty strings and zero.
 */
package id.astro.trader.data

data class OperativeRule(
    val verdict: String = "",
    val score: Int = 0,
    val strategy: String = "",
    val barTs: String = "",
)
