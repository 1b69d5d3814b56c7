/*
 * Sends the current risk settings to the server and reports the outcome in a status message.
 */
package id.astro.trader.ui.screens

import androidx.compose.runtime.MutableState
import id.astro.trader.data.ApiClient
import id.astro.trader.data.RiskConfig

private suspend fun saveStrategyRisk(
    token: String,
    risk: MutableState<RiskConfig>,
    savedMsg: MutableState<String>,
) {
    try {
        val saved = ApiClient.api.saveRisk(token, risk.value)
        // The copy the server returns replaces the local one; on failure the edited values stay in
        // place.
        risk.value = saved
        savedMsg.value = "Global Risk tersimpan."
    } catch (e: Exception) {
        savedMsg.value = "Gagal menyimpan — periksa koneksi."
    }
}
