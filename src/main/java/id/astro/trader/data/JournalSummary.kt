/*
 * Immutable value holding journal performance statistics, with generated equality and copying.
 */
package id.astro.trader.data

/**
 * avg_rr is nullable text, unlike the other metrics; sample defaults to null when omitted.
 */
data class JournalSummary(
    val profit_factor: Double, val win_rate: Double, val avg_rr: String?,
    val expectancy: Double, val max_dd: Double, val recovery_factor: Double,
    val trades: Int, val wins: Int, val losses: Int,
    val sample: Boolean? = null,
)
