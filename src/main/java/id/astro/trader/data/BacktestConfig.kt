package id.astro.trader.data

// Konfigurasi backtest beserta nilai default-nya ("Aries", XAUUSD, 500 candles,
// deposit 200, dst).
data class BacktestConfig(
    val strategy: String = "Aries",
    val symbol: String = "XAUUSD",
    val candles: String = "500",
    val deposit: String = "200",
    val lot: String = "0,01",
    val spread: String = "30",
    val commission: String = "7",
    val slippage: String = "5",
    val leverage: String = "1:500",
    val model: String = "1-min OHLC",
    val params: List<Pair<String, String>> = listOf(
        "LOGIC" to "AUTO",
        "LOOKBACK" to "220",
    ),
)
