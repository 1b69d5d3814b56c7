package id.astro.trader.data

// Hasil backtest dalam bentuk siap tampil: ringkasan statistik + kurva equity.
data class BacktestResultUi(
    val net: String,
    val trades: String,
    val winrate: String,
    val pf: String,
    val maxDd: String,
    val equity: List<Float>,
)
