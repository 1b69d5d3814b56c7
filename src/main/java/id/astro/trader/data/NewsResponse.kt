/*
 * Carries a news reply. filter_berita defaults to true, and mode and sample may be null.
 */
package id.astro.trader.data

data class NewsResponse(
    val filter_berita: Boolean = true,
    val news: List<NewsItem> = emptyList(),
    val mode: String? = null,
    val sample: Boolean? = null
)
