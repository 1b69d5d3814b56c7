package id.astro.trader

import id.astro.trader.data.BacktestConfig
import id.astro.trader.data.BacktestResultUi
import id.astro.trader.data.parseIdNumber
import id.astro.trader.data.signedMoney

import java.util.Locale

import org.json.JSONObject

/** Runs a backtest with the configuration from the form. [config] holds the
 *  strategy, symbol, candle count, market conditions and the strategy's own
 *  tunable parameters. */
internal suspend fun MainViewModel.runBacktestLoad(config: BacktestConfig) {
    // Strategy parameters with lower-cased keys; numeric values are sent as
    // numbers, anything else as the raw text.
    val strategyParams = JSONObject().apply {
        config.params.forEach { (key, value) ->
            val num = parseIdNumber(value)
            // A value that doesn't parse as a number is sent as its original text rather than
            // dropped.
            put(key.lowercase(Locale.US), num ?: value)
        }
    }
    // Market conditions, each falling back to a fixed default when the
    // field can't be parsed.
    val backtestParams = JSONObject().apply {
        put("initial_deposit", parseIdNumber(config.deposit)?.toDouble() ?: 200.0)
        put("lot_size", parseIdNumber(config.lot)?.toDouble() ?: 0.01)
        put("spread_points", parseIdNumber(config.spread)?.toDouble() ?: 30.0)
        put("commission_per_lot", parseIdNumber(config.commission)?.toDouble() ?: 7.0)
        put("slippage_points", parseIdNumber(config.slippage)?.toDouble() ?: 5.0)
        // "1:500" sends 500; text without a colon is parsed whole, so "500" also gives 500.
        put("leverage", config.leverage.substringAfter(':').toIntOrNull() ?: 500)
        // Any model text containing "OHLC", in any case, selects "ohlc"; everything else becomes
        // "open".
        put("model", if (config.model.contains("OHLC", ignoreCase = true)) "ohlc" else "open")
    }
    // Request body with both the strategy parameters and the market conditions.
    val body = JSONObject().apply {
        put("strategy", config.strategy)
        put("symbol", config.symbol)
        put("candles", config.candles.toIntOrNull() ?: 500)
        put("params", strategyParams)
        put("backtest_params", backtestParams)
    }
    val resp = api.postJson("/api/v1/backtest", body)
    // Both failure paths clear backtestRunning so the form can be run again.
    if (resp == null) {
        state = state.copy(backtestRunning = false, backtestError = "Backtest gagal: server tidak merespons")
        return
    }
    if (!resp.optBoolean("ok", false)) {
        val err = resp.optString("error", "unknown error")
        state = state.copy(backtestRunning = false, backtestError = "Backtest gagal: $err")
        return
    }
    // Figures come from "stats", else "result", else the top-level response itself.
    val result = resp.optJSONObject("stats")
        ?: resp.optJSONObject("result")
        ?: resp
    val curve = ArrayList<Float>()
    // The curve is always read from the top level, not from the object chosen above.
    val curveArr = resp.optJSONArray("equity_curve") ?: resp.optJSONArray("curve")
    if (curveArr != null) {
        for (i in 0 until curveArr.length()) {
            val v = curveArr.opt(i)
            // Non-numeric entries are skipped, so the curve may be shorter than the array.
            if (v is Number) curve.add(v.toFloat())
        }
    }
    state = state.copy(
        backtestRunning = false,
        backtestResult = BacktestResultUi(
            net = (result.opt("net_profit") as? Number)?.toDouble()?.let { signedMoney(it, state.dashboard.currency) } ?: "-",
            trades = result.optInt("total_trades", result.optInt("trades", 0)).toString(),
            winrate = (result.opt("winrate") as? Number)?.toDouble()?.let { "%.1f%%".format(Locale.US, it) } ?: "-",
            pf = (result.opt("profit_factor") as? Number)?.toDouble()?.let { "%.2f".format(Locale.US, it) } ?: "-",
            maxDd = (result.opt("max_drawdown") as? Number)?.toDouble()?.let { "%.1f%%".format(Locale.US, it) } ?: "-",
            equity = curve,
        ),
    )
    showMessage("Backtest selesai")
}
