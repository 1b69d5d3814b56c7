package id.astro.trader

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import id.astro.trader.data.AppPrefs
import id.astro.trader.data.AppUiState
import id.astro.trader.data.AstroApi
import id.astro.trader.data.BacktestConfig
import id.astro.trader.data.BrokerState
import id.astro.trader.data.CredentialsState
import id.astro.trader.data.DashboardState
import id.astro.trader.data.EvaluationState
import id.astro.trader.data.JournalState
import id.astro.trader.data.ProfileState
import id.astro.trader.data.RiskConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainViewModel(
    private val prefs: AppPrefs,
    private val api: AstroApi,
    private val appContext: Context,
) : ViewModel() {
    /**
     * Seeded from stored prefs. A non-blank session token counts as logged in.
     */
    var state by mutableStateOf(
        AppUiState(
            dashboard = DashboardState(),
            logs = emptyList(),
            journal = JournalState(),
            evaluation = EvaluationState(),
            risk = RiskConfig(),
            backtestResults = emptyList(),
            backtestConfig = BacktestConfig(),
            fontScale = prefs.fontScale,
            loggedIn = prefs.sessionToken.isNotBlank(),
            sessionToken = prefs.sessionToken,
            deviceId = prefs.deviceId,
            profile = ProfileState().copy(
                name = prefs.authName.ifBlank { "User" },
                email = prefs.authEmail,
                license = prefs.authLicenseKey.ifBlank { "No License" },
                licenseKey = prefs.authLicenseKey,
                expiry = prefs.authExpiry,
                deviceId = prefs.deviceId,
                plan = prefs.authPlan,
                role = prefs.authRole,
                isAdmin = prefs.authIsAdmin,
                avatarB64 = prefs.avatarB64,
            ),
            serverUrl = prefs.serverUrl,
            lockscreenEnabled = prefs.lockscreenEnabled,
            pinConfigured = prefs.authPin.isNotBlank(),
        )
    )
        /**
         * Only this ViewModel replaces state, always as a whole new copy.
         */
        private set
    private var pollJob: Job? = null
    private var actionJob: Job? = null
    private var messageJob: Job? = null
    private var refreshJob: Job? = null
    private var selectJob: Job? = null
    /**
     * closeSign is the sign last shown to the UI. The two pending fields track the streak of
     * readings toward a different sign.
     */
    private var closeSign = 0
    private var closePendingSign = 0
    private var closePendingCount = 0
    private val staleAfterMs = 5_000L
    private var tickerBaselineSet = false
    private var tickerGeneration = 0
    private var tickerOverwriteUntilMs = 0L
    private var botStatePolling = false
    private var strategiesPolling = false
    private var statusPolling = false
    private var riskPolling = false
    private var runtimeStarted = false
    private val journalCache = mutableMapOf<String, Pair<Long, JournalState>>()
    private val journalCacheTtlMs = 60_000L
    /**
     * Insertion order is kept, so the oldest ids are first.
     */
    private val seenTransactionIds = LinkedHashSet<String>()
    private var serverCountdownSeen = false
    private var manualDisconnected = false
    // Izin notifikasi sudah diminta di sesi ini
    private var notifPermissionAsked = false
    // Account id dari status terakhir
    private var lastStatusAccountId: String? = null

    private var journalLoadJob: Job? = null
    private var journalLoadPeriod: String? = null

    private fun resetCloseSign() {
        closeSign = 0
        closePendingSign = 0
        closePendingCount = 0
    }

    /**
     * Debounces the sign of the open trade's PnL so closeSign does not flicker. A new sign is
     * adopted only after 4 consecutive readings with that same sign. For example, with closeSign
     * 1, the readings -1, -1, -1 keep it at 1, and a fourth -1 switches it to -1.
     */
    private fun stabilizeCloseSign(dashboard: DashboardState): DashboardState {
        if (dashboard.noTrade) {
            resetCloseSign()
            return dashboard.copy(closeSign = 0)
        }
        val pnl = dashboard.tradePnl
        // Data basi atau tanpa PnL: pertahankan tanda terakhir.
        if (dashboard.isDataStale || pnl == null) {
            return dashboard.copy(closeSign = closeSign)
        }
        // A PnL of exactly 0.0 counts as its own sign, so a run of zeros can also replace a
        // positive or negative sign.
        val rawSign = when {
            pnl > 0.0 -> 1
            pnl < 0.0 -> -1
            else -> 0
        }
        // A reading that matches the current sign discards any partial streak toward a different
        // sign.
        if (rawSign == closeSign) {
            closePendingSign = 0
            closePendingCount = 0
            return dashboard.copy(closeSign = closeSign)
        }
        if (rawSign == closePendingSign) {
            closePendingCount += 1
        } else {
            closePendingSign = rawSign
            closePendingCount = 1
        }
        // Tanda baru dipakai setelah 4 pembacaan berturut-turut.
        if (closePendingCount >= 4) {
            closeSign = rawSign
            closePendingSign = 0
            closePendingCount = 0
        }
        return dashboard.copy(closeSign = closeSign)
    }

    private fun setLlmKey(value: String) {
        llmKeyValue = value
    }
    /**
     * Backed by Compose state so readers recompose on change, and it is writable only through the
     * private setters above.
     */
    private var llmKeyValue by mutableStateOf("")
    val llmKey get() = llmKeyValue

    private fun setLlmKeyConfigured(value: Boolean) {
        llmKeyConfiguredValue = value
    }
    private var llmKeyConfiguredValue by mutableStateOf(false)
    val llmKeyConfigured get() = llmKeyConfiguredValue

    private fun setLlmKeyCanEdit(value: Boolean) {
        llmKeyCanEditValue = value
    }
    private var llmKeyCanEditValue by mutableStateOf(false)
    val llmKeyCanEdit get() = llmKeyCanEditValue

    private fun setLlmKeyLoading(value: Boolean) {
        llmKeyLoadingValue = value
    }
    private var llmKeyLoadingValue by mutableStateOf(false)
    val llmKeyLoading get() = llmKeyLoadingValue

    private fun setLlmKeyError(value: String?) {
        llmKeyErrorValue = value
    }
    private var llmKeyErrorValue by mutableStateOf<String?>(null)
    val llmKeyError get() = llmKeyErrorValue

    /**
     * The unauthorized handler is registered before startRuntime, so a rejected session during the
     * first refresh still logs out.
     */
    init {
        api.setOnUnauthorized { onUnauthorized() }
        if (state.loggedIn) {
            // Bersihkan data sampel jika BUKAN admin
            if (!state.profile.isAdmin) {
                clearSampleData()
            }
            // Langsung startRuntime() TANPA await profile dulu.
            // Profile di-fetch paralel di background lewat loadProfile().
            viewModelScope.launch { startRuntime() }
        }
    }

    private fun onUnauthorized() {
        viewModelScope.launch {
            logout()
            // The message is applied after logout, on top of whatever state logout leaves.
            state = state.copy(
                message = "Sesi berakhir. Silakan login kembali.",
            )
        }
    }

    private fun clearSampleData() {
        state = state.copy(
            dashboard = DashboardState(),
            logs = emptyList(),
            journal = JournalState(),
            evaluation = EvaluationState(),
            consoleLines = emptyList(),
            sampleMode = false,
        )
    }

    private fun clearUserData() {
        // Reset tracker saat akun berganti
        lastStatusAccountId = null
        resetCloseSign()
        manualDisconnected = false
        // In-flight terminal selection and journal loads are cancelled and the cache cleared, so
        // results for the previous account cannot land after the switch.
        selectJob?.cancel(); selectJob = null
        // Batalkan load journal yang masih berjalan
        journalLoadJob?.cancel()
        journalLoadPeriod = null
        journalCache.clear()
        clearTickerForAccountSwitch()
        state = state.copy(
            loading = true,
            dashboard = DashboardState(),
            logs = emptyList(),
            journal = JournalState(),
            evaluation = EvaluationState(),
            risk = RiskConfig(),
            backtestResults = emptyList(),
            parsers = null,
            validation = null,
            backtestRunning = false,
            consoleLines = emptyList(),
            terminals = emptyList(),
            terminalError = null,
            terminalsLoading = false,
            terminalConnected = false,
            selectedTerminal = "",
            sampleMode = false,
            brokerState = BrokerState(),
            credentialsState = CredentialsState(),
        )
    }

    // Bootstrap runtime: refresh data, start polling, countdown, dan profile secara paralel
    private fun startRuntime() {
        // Both init and later callers may reach this, and the flag makes the second call a no-op.
        // Polling and the countdown are therefore never started twice.
        if (runtimeStarted) {
            return
        }
        runtimeStarted = true
        // Data sampel hanya tampil untuk admin
        if (!state.profile.isAdmin) {
            clearSampleData()
        }
        refreshAll(showToast = false)
        startPolling()
        startCountdown()
        // Fetch profile dari background — tidak blocking startRuntime()
        viewModelScope.launch { loadProfile() }
    }

    companion object {
        // Batas maksimal tunggu funding.
        const val FUNDING_WAIT_MAX_MS = 60_000L
        // Jendela waktu ticker tidak boleh ditimpa.
        const val TICKER_OVERWRITE_WINDOW_MS = 60_000L
        // Batas maksimal tunggu selectTerminal.
        const val SELECT_WAIT_MAX_MS = 60_000L
        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val prefs = AppPrefs(context)
                // Stores applicationContext rather than the given context, so a ViewModel that
                // outlives an Activity does not hold on to it.
                return MainViewModel(prefs, AstroApi(prefs), context.applicationContext) as T
            }
        }
    }
}
