/*
 * Value holder for one news entry whose three string fields all have to be given.
 */
package id.astro.trader.data

data class NewsItem(
    val title: String,
    val time: String,
    val impact: String
)
