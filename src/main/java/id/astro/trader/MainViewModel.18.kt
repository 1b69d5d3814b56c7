package id.astro.trader

import androidx.lifecycle.ViewModel
import id.astro.trader.data.AstroApi
import id.astro.trader.data.mapEngineMetrics
import id.astro.trader.data.mapRisk
import id.astro.trader.data.mapStrategies

class MainViewModel : ViewModel() {
    internal lateinit var api: AstroApi

    // ── Granular polling helpers ──────────────────────────────────────────────
    // Each call loads only a focused subset of backend endpoints; a call made
    // while the same poll is still running returns immediately.

    private var botStatePolling = false
    private var strategiesPolling = false
    private var riskPolling = false

    /** Lightweight poll: only bot_enabled, trade_state (be/trailing), and per-strategy active. */
    private suspend fun loadBotStateOnly() {
        // A call made while this poll is still suspended returns without fetching. The finally
        // block clears the flag on every exit, including the early return and exceptions.
        if (botStatePolling) return
        botStatePolling = true
        try {
            // If there is no object, state is left untouched; the return still runs finally.
            val botRaw = api.getObject("/api/v1/bot/state") ?: return
            val tradeState = botRaw.optJSONObject("trade_state")
            val trade0 = botRaw.optJSONArray("positions")
            // Only the first position is read. A missing or empty array gives a null id, so the be
            // and trailing flags all become false.
            val current = trade0?.takeIf { it.length() > 0 }?.optJSONObject(0)
            val currentId = current?.optString("id")?.takeIf { it.isNotBlank() }
            val ts0 = if (currentId != null) tradeState?.optJSONObject(currentId) else null
            val backendBeActive = ts0?.optBoolean("be", false) ?: false
            val trailingActive = ts0?.optBoolean("trailing", false) ?: false
            val trailingTriggered = ts0?.optBoolean("trailing_triggered", false) ?: false

            // ── Per-strategy active flags from bot state ──────────────────
            val strategiesArr = botRaw.optJSONArray("strategies")
            val enabledMap = mutableMapOf<String, Boolean>()
            if (strategiesArr != null) {
                for (i in 0 until strategiesArr.length()) {
                    val s = strategiesArr.optJSONObject(i) ?: continue
                    // A strategy without "enabled" counts as active, and for a repeated id the
                    // later entry wins.
                    enabledMap[s.optString("id")] = s.optBoolean("enabled", true)
                }
            }

            val cur = state
            // If bot_enabled is absent, the last known running state is kept.
            val botEnabled = botRaw.optBoolean("bot_enabled", cur.dashboard.botRunning)
            val dashWithBotState = cur.dashboard.copy(
                backendTradeId = currentId,
                backendBeActive = backendBeActive,
                trailingActive = trailingActive,
                trailingTriggered = trailingTriggered,
            )
            // Propagate per-strategy active from bot state. Strategies not listed there fall back to bot_enabled.
            val updatedStrategies = cur.strategies.map { strategy ->
                val backendActive = enabledMap[strategy.backendKey] ?: botEnabled
                // Unchanged strategies keep their instance, and only differing ones are copied.
                if (strategy.active != backendActive) strategy.copy(active = backendActive) else strategy
            }
            setState(cur.copy(dashboard = dashWithBotState, strategies = updatedStrategies))
        } finally {
            botStatePolling = false
        }
    }

    /** Focused poll for strategies and engine metrics. */
    internal suspend fun loadStrategiesOnly() {
        if (strategiesPolling) return
        strategiesPolling = true
        try {
            // Fetch strategies list
            val strategiesRaw = api.getObject("/api/v1/strategies")
            if (strategiesRaw != null) {
                val cur = state
                val botRunning = cur.dashboard.botRunning
                val mapped = mapStrategies(strategiesRaw, cur.strategies)
                // Override active flag based on the global bot status.
                val updatedStrategies = mapped.map { strategy ->
                    if (strategy.active != botRunning) strategy.copy(active = botRunning) else strategy
                }
                setState(cur.copy(strategies = updatedStrategies))
            }

            // Engine metrics endpoint
            val engineRaw = api.getObject("/api/v1/engine/metrics")
            if (engineRaw != null) {
                // This reads state again instead of cur, so the strategies set above are not lost.
                setState(state.copy(engine = mapEngineMetrics(engineRaw)))
            }
        } finally {
            strategiesPolling = false
        }
    }

    /** Focused poll for risk metrics. */
    internal suspend fun loadRiskOnly() {
        if (riskPolling) return
        riskPolling = true
        try {
            val riskRaw = api.getObject("/api/v1/risk")
            if (riskRaw != null) {
                val cur = state
                setState(cur.copy(risk = mapRisk(riskRaw, cur.risk)))
            }
        } finally {
            riskPolling = false
        }
    }

}
