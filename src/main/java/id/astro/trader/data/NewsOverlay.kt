/*
 * Immutable record pairing a news-window flag and the current event with the next upcoming event.
 */
package id.astro.trader.data

/**
 * Every field has a default, so a no-argument instance means no event data.
 */
data class NewsOverlay(
    val inWindow: Boolean = false,
    val event: String = "",
    val releaseTs: Long? = null,
    val minutesTo: Double? = null,
    val direction: String = "",
    val strength: Int? = null,
    val nextEvent: String = "",
    val nextTs: Long? = null,
    val nextMinutesTo: Double? = null
)
