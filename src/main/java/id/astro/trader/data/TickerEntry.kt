/*
 * Carries one ticker line as time, kind and text strings.
 */
package id.astro.trader.data

data class TickerEntry(
    val time: String,
    val kind: String,
    val text: String
)
