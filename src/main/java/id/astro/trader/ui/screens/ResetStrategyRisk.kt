/*
 * Asks the server to reset the risk settings and shows a status message; if the call throws, it
 * falls back to a default built locally.
 */
package id.astro.trader.ui.screens

import androidx.compose.runtime.MutableState
import id.astro.trader.data.ApiClient
import id.astro.trader.data.RiskConfig

/**
 * Built once with RiskConfig's no-argument constructor and reused for every offline reset.
 */
private val DEFAULT_RISK = RiskConfig()

private suspend fun resetStrategyRisk(
    token: String,
    risk: MutableState<RiskConfig>,
    savedMsg: MutableState<String>,
) {
    try {
        risk.value = ApiClient.api.resetRisk(token)
        savedMsg.value = "Dikembalikan ke default."
    } catch (e: Exception) {
        risk.value = DEFAULT_RISK
        savedMsg.value = "Dikembalikan ke default (server tidak terjangkau)."
    }
}
