/*
 * Holds an immutable snapshot of a trading journal: summary metrics, equity label and curve,
 * per-strategy and per-asset rows, trades, transactions and the selected period.
 */
package id.astro.trader.data

/**
 * Every property has a default, so JournalState() gives an empty journal.
 */
data class JournalState(
    val metrics: JournalMetrics = JournalMetrics(),
    val equityLabel: String = "-",
    val equityLabelNegative: Boolean = false,
    val currency: String = "USD",
    val equityCurve: List<Float> = emptyList(),
    val strategyStats: List<StrategyStatRow> = emptyList(),
    val assetStats: List<AssetStatRow> = emptyList(),
    val trades: List<JournalTrade> = emptyList(),
    val transactions: List<JournalTransaction> = emptyList(),
    val fundTransactions: List<JournalTransaction> = emptyList(),
    val fundsNote: String = "",
    val period: String = "today",
    val periodLabel: String = "Hari Ini",
    val entryCount: Int = 0
)
