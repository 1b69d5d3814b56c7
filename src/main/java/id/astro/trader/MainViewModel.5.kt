package id.astro.trader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.trader.data.AstroApi
import id.astro.trader.data.BrokerErrors
import id.astro.trader.data.DashboardState
import id.astro.trader.data.EvaluationState
import id.astro.trader.data.JournalState
import id.astro.trader.data.NavTab
import id.astro.trader.data.optNullableString
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel(
    private val api: AstroApi
) : ViewModel() {
    private var lastStatusAccountId: String? = null
    private var manualDisconnected = false
    private var selectJob: Job? = null
    fun selectBrokerAccount(accountId: String, onDone: ((Boolean) -> Unit)? = null) {
        // Ignored while a switch is already running. The flag is only set inside the coroutine, so
        // it guards against later taps, not against calls made before the coroutine starts.
        if (state.broker.selecting) return
        selectJob = viewModelScope.launch {
            state = state.copy(
                broker = state.broker.copy(selecting = true, error = null)
            )
            val body = JSONObject().apply {
                // Digit-only ids are sent as JSON numbers and anything else as a string. For
                // example, "12345" becomes 12345, while "abc-1" stays "abc-1".
                val numeric = accountId.toLongOrNull()
                if (numeric != null) {
                    put("account_id", numeric)
                } else {
                    put("account_id", accountId)
                }
            }
            val response = api.postJsonResult("/api/v1/broker/select-account", body)
            val payload = response.body
            if (response.code !in 200..299 || payload == null || !payload.optBoolean("ok", false)) {
                val detail = (response.body?.optNullableString("detail") ?: "").ifBlank {
                    response.body?.optNullableString("error") ?: ""
                }
                // A bare "Not Found" counts as having no detail, so the generic message with the
                // HTTP code is shown instead.
                val shown = if (detail.isNotBlank() && !detail.equals("Not Found", ignoreCase = true)) {
                    BrokerErrors.describe(detail).first
                } else if (response.code == 0) {
                    // Code 0: no response from the server.
                    "Tidak dapat menghubungi server. Periksa koneksi lalu coba lagi."
                } else {
                    "Gagal memilih akun broker (server menjawab ${response.code})."
                }
                state = state.copy(
                    broker = state.broker.copy(
                        selecting = false,
                        error = shown
                    )
                )
                showMessage(shown)
                onDone?.invoke(false)
                return@launch
            }

            clearTickerForAccountSwitch()
            // The journal period survives the account switch, so the reload further down uses the
            // period the user had picked. Dashboard and evaluation are reset to empty.
            val preservedPeriod = state.journal.period
            val preservedLabel = state.journal.periodLabel
            manualDisconnected = false
            lastStatusAccountId = accountId
            state = state.copy(
                dashboard = DashboardState(),
                journal = JournalState(period = preservedPeriod, periodLabel = preservedLabel),
                evaluation = EvaluationState(),
                broker = state.broker.copy(
                    selectedAccountId = accountId
                )
            )

            // Poll the status for up to 60 s until the new account is connected and its data is loaded.
            var statusReady = false
            var journalReady = false
            var tickerReady = false
            val readyDeadline = System.currentTimeMillis() + 60_000L
            while (System.currentTimeMillis() < readyDeadline) {
                val status = api.getObject("/api/v1/status")
                if (status != null) {
                    applyStatus(status)
                    applyDailyEquityCurve()
                    // The account id may be top-level or nested under broker_account; either one
                    // is accepted.
                    val activeId = status.optNullableString("account_id").orEmpty().ifBlank {
                        status.optJSONObject("broker_account")?.optNullableString("account_id").orEmpty()
                    }
                    statusReady = status.optBoolean("connected", false) &&
                        activeId == accountId &&
                        status.has("equity") &&
                        status.has("positions")
                } else {
                    statusReady = false
                }
                // Journal and ticker load once each, and only after the status confirms the new
                // account is connected.
                if (statusReady && !journalReady) {
                    loadJournalAndEvaluation(preservedPeriod, preservedLabel)
                    journalReady = true
                }
                if (statusReady && !tickerReady) {
                    loadTickerOnly()
                    tickerReady = true
                }
                // Once ready, polling still continues until a deposit appears or the deadline
                // passes.
                if (statusReady && journalReady && tickerReady &&
                    (state.dashboard.deposit != null || System.currentTimeMillis() >= readyDeadline)
                ) {
                    break
                }
                delay(1_000)
            }

            // This is reached whether the account became ready or the 60 s ran out, and the caller
            // is told true in both cases.
            loadBrokerStatus()
            state = state.copy(
                broker = state.broker.copy(selecting = false)
            )
            state = state.copy(currentTab = NavTab.DASHBOARD)
            onDone?.invoke(true)
        }
    }

    fun cancelBrokerSwitch() {
        selectJob?.cancel()
        selectJob = null
        // The cancelled coroutine skips its own reset of the selecting flag, so it is cleared
        // here.
        state = state.copy(
            broker = state.broker.copy(selecting = false)
        )
    }

    fun startBrokerOAuth() {
        viewModelScope.launch {
            val payload = api.getObjectResult("/api/v1/broker/oauth/start")
            val authUrl = payload.body?.optNullableString("auth_url").orEmpty()
            // A missing or blank auth_url is treated as a failure.
            if (authUrl.isNotBlank()) {
                state = state.copy(pendingExternalUrl = authUrl)
            } else {
                val detail = (payload.body?.optNullableString("detail") ?: "").ifBlank {
                    payload.body?.optNullableString("error") ?: ""
                }
                val shown = if (detail.isNotBlank() && !detail.equals("Not Found", ignoreCase = true)) {
                    BrokerErrors.describe(detail).first
                } else if (payload.code == 0) {
                    "Tidak dapat menghubungi server. Periksa koneksi lalu coba lagi."
                } else {
                    "Gagal memulai OAuth cTrader (server menjawab ${payload.code})."
                }
                showMessage(shown)
            }
        }
    }

}
