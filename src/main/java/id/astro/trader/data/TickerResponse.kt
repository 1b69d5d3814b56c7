/*
 * Wraps ticker entries with a count; mode and sample default to null.
 */
package id.astro.trader.data

data class TickerResponse(
    val entries: List<TickerEntry> = emptyList(),
    val count: Int = 0,
    val mode: String? = null,
    val sample: Boolean? = null
)
