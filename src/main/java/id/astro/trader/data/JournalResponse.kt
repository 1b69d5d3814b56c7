/*
 * Carries a journal reply of period, stats, trades and an optional note; every field has a
 * default, so the class can be built with no arguments.
 */
package id.astro.trader.data

data class JournalResponse(
    val period: String = "today",
    val stats: JournalStats = JournalStats(),
    val trades: List<JournalTrade> = emptyList(),
    val note: String? = null,
    val sample: Boolean? = null
)
