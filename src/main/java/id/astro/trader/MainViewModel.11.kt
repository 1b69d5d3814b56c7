package id.astro.trader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.trader.data.AstroApi
import id.astro.trader.data.RiskConfig
import id.astro.trader.data.mapCandles
import id.astro.trader.data.mapChartIndicators
import id.astro.trader.data.mapEngineMetrics
import id.astro.trader.data.mapRisk
import id.astro.trader.data.parseIdNumber
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel : ViewModel() {

    private val api = AstroApi()

    private var actionJob: Job? = null

    suspend fun loadCandles() {
        val chartStrategy = state.chartStrategy
        var chartCandles = state.candles
        // The "_" timestamp parameter keeps responses from being served from a cache.
        val candleResponse = api.getObject("/api/v1/candles?count=1440&_=${System.currentTimeMillis()}")
        val loadedCandles = mapCandles(candleResponse)
        // An empty candle response keeps the candles already shown instead of blanking the chart.
        if (loadedCandles.isNotEmpty()) {
            chartCandles = loadedCandles
        }
        var chartIndicators = state.chartIndicators
        // Indicators are fetched only when the loaded set belongs to another strategy. A response
        // for a different strategy than the one read at the start is ignored.
        if (state.chartIndicators.strategy != chartStrategy) {
            val indicatorResponse = api.getObject(
                "/api/v1/chart/indicators?strategy=$chartStrategy&count=1440&_=${System.currentTimeMillis()}",
            )
            val loadedIndicators = mapChartIndicators(indicatorResponse)
            if (loadedIndicators.strategy == chartStrategy) {
                chartIndicators = loadedIndicators
            }
        }
        // The chart may have been hidden while the requests ran; the results are then dropped and
        // state is left untouched.
        if (!state.chartVisible) return
        state = state.copy(
            chartLoading = false,
            candles = chartCandles,
            chartIndicators = chartIndicators,
        )
    }

    fun openStrategyDetail(backendKey: String) {
        state = state.copy(
            strategyDetailError = null,
            selectedStrategyKey = backendKey,
        )
        viewModelScope.launch {
            loadStrategyDetail(backendKey)
        }
    }

    fun closeStrategyDetail() {
        state = state.copy(
            strategyDetailError = null,
            selectedStrategyKey = null,
        )
    }

    fun saveRisk(config: RiskConfig) {
        actionJob = viewModelScope.launch {
            // A value that does not parse is replaced by the listed default, so the request always
            // carries every field.
            fun number(value: String, fallback: Double): Double = parseIdNumber(value) ?: fallback
            // Fractions are truncated toward zero, so 2.7 is sent as 2.
            fun integer(value: String, fallback: Int): Int = parseIdNumber(value)?.toInt() ?: fallback
            val body = JSONObject().apply {
                put("risk_per_trade", number(config.riskPerTrade, 5.0))
                put("daily_loss_pct", number(config.dailyLoss, 30.0))
                put("daily_target_pct", number(config.dailyTarget, 60.0))
                put("max_trades", integer(config.maxTrades, 50))
                put("cooldown_close", integer(config.cooldownClose, 30))
                put("guard_reentry", integer(config.guardReentry, 1))
                put("lot_size", number(config.lotSize, 0.01))
                put("max_spread", number(config.maxSpread, 1.0))
                put("guard_break", number(config.guardBreak, 0.4))
            }
            val response = api.postJsonResult("/api/v1/risk", body)
            val payload = response.body
            // A non-2xx code or missing body leaves the stored risk as it was.
            if (response.code !in 200..299 || payload == null) {
                showMessage("Gagal menyimpan Global Risk")
                return@launch
            }
            state = state.copy(risk = mapRisk(payload, config))
            // Risk is reloaded after saving so the shown values come from the server.
            loadRiskOnly()
            showMessage("Global Risk disimpan")
        }
    }

    fun resetRisk() {
        actionJob = viewModelScope.launch {
            val response = api.postJsonResult("/api/v1/risk/reset", JSONObject())
            val payload = response.body
            if (response.code !in 200..299 || payload == null) {
                showMessage("Gagal mereset Global Risk")
                return@launch
            }
            state = state.copy(risk = mapRisk(payload, state.risk))
            showMessage("Global Risk direset ke default")
        }
    }

    fun toggleNewsFilter(enabled: Boolean) {
        // One switch drives both news flags, and the state changes before the save request is
        // sent.
        val updated = state.risk.copy(newsFilter = enabled, hardNewsBlock = enabled)
        state = state.copy(risk = updated)
        saveRisk(updated)
    }

    fun toggleAiMode(enabled: Boolean) {
        val previous = state.dashboard.aiEnabled
        // Apply the new mode right away; the previous value is restored if the request fails.
        state = state.copy(dashboard = state.dashboard.copy(aiEnabled = enabled))
        viewModelScope.launch {
            val response = api.postJson("/api/v1/ai/mode", JSONObject().put("enabled", enabled))
            if (response == null) {
                state = state.copy(dashboard = state.dashboard.copy(aiEnabled = previous))
                showMessage("Tidak dapat mengubah mode AI.")
                return@launch
            }
            // The server's reported mode wins; the requested value is used only if the field is
            // absent.
            val actual = response.optBoolean("ai_enabled", enabled)
            state = state.copy(dashboard = state.dashboard.copy(aiEnabled = actual))
            // If the metrics request fails, the previous metrics stay.
            api.getObject("/api/v1/engine/metrics")?.let {
                state = state.copy(metrics = mapEngineMetrics(it))
            }
            showMessage(if (actual) "Mode Full AI aktif" else "Mode biasa (rule-based) aktif")
        }
    }

}
