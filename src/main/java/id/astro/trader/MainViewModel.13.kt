package id.astro.trader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.trader.data.AstroApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    private var statusPolling = false

    private var refreshJob: Job? = null

    private lateinit var api: AstroApi

    private fun refreshAll(showToast: Boolean) {
        // A call made while a refresh is still running is dropped, together with its toast; once
        // that job completes or is cancelled, the next call goes through.
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            state = state.copy(refreshing = true, error = null)
            val status = api.getObject("/api/v1/status")
            if (status == null) {
                state = state.copy(
                    dashboard = state.dashboard.copy(connected = false, statusText = "Offline"),
                    refreshing = false,
                    connected = false,
                    error = "Server tidak dapat dihubungi"
                )
                markStaleIfOld()
                if (showToast) showMessage("Server tidak dapat dihubungi")
                return@launch
            }
            applyStatus(status)
            applyDailyEquityCurve()
            state = state.copy(
                refreshing = false,
                connected = status.optBoolean("connected", false)
            )
            if (showToast) showMessage("Data diperbarui")
            // Reached only after a status response, so the full reload is skipped while the server
            // is unreachable.
            loadEverything()
        }
    }

    private fun refreshStatusOnly(force: Boolean = false) {
        // With force, a poll starts even while another is in flight, and whichever finishes first
        // clears the flag for both.
        if (statusPolling && !force) return
        statusPolling = true
        viewModelScope.launch {
            // The polling flag is released only once the whole poll has finished or failed.
            try {
                val status = api.getObject("/api/v1/status")
                if (status == null) {
                    state = state.copy(
                        dashboard = state.dashboard.copy(connected = false, statusText = "Offline"),
                        connected = false
                    )
                    markStaleIfOld()
                    return@launch
                }
                applyStatus(status)
                applyDailyEquityCurve()
                state = state.copy(
                    connected = status.optBoolean("connected", false)
                )
            } finally {
                statusPolling = false
            }
        }
    }

}
