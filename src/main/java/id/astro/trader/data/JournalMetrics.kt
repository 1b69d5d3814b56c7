/*
 * Holds journal performance metrics as preformatted strings, defaulting to placeholders like "-"
 * or "0%".
 */
package id.astro.trader.data

data class JournalMetrics(
    val profitFactor: String = "-",
    val winRate: String = "0%",
    val avgRr: String = "0.00R",
    val expectancy: String = "-",
    val maxDrawdown: String = "0%",
    val recoveryFactor: String = "0"
)
