/*
 * Describes one trade as display-ready strings, with pnlPositive and pnlValue carrying its sign
 * and number.
 */
package id.astro.trader.data

/**
 * exitReason and pnlValue have defaults, so callers may omit them.
 */
data class JournalTrade(
    val no: Int,
    val time: String,
    val symbol: String,
    val side: String,
    val entry: String,
    val exit: String,
    val lot: String,
    val pnl: String,
    val pnlPositive: Boolean,
    val duration: String,
    val strategy: String,
    val exitReason: String = "",
    val pnlValue: Double = 0.0
)
