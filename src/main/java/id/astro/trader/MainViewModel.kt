/*
 * Keeps the whole trading app screen state as one Compose-observed AppUiState that every action
 * replaces with a modified copy. User actions call AstroApi endpoints and fold the JSON replies
 * into that state through the data-package mappers. Once a session exists, startRuntime runs one
 * full refresh, a polling loop and a one-second countdown loop, and these keep the dashboard,
 * ticker, risk and chart current. Per-account trackers such as manualDisconnected,
 * lastStatusAccountId, the ticker generation, the journal cache and the close-sign counters are
 * reset together on account switch, disconnect and logout. Most loaders check these trackers
 * before they write state.
 */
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
import id.astro.trader.data.BrokerAccount
import id.astro.trader.data.BrokerErrors
import id.astro.trader.data.BrokerState
import id.astro.trader.data.CHART_HISTORY_REQUEST_COUNT
import id.astro.trader.data.ChartIndicators
import id.astro.trader.data.ChartMarker
import id.astro.trader.data.CredBlock
import id.astro.trader.data.CredentialsState
import id.astro.trader.data.DashboardState
import id.astro.trader.data.EvaluationState
import id.astro.trader.data.JournalState
import id.astro.trader.data.LogEntry
import id.astro.trader.data.NavTab
import id.astro.trader.data.ProfileState
import id.astro.trader.data.RiskConfig
import id.astro.trader.data.TickerLivePosition
import id.astro.trader.data.TradeMonitorService
import id.astro.trader.data.TradeNotifier
import id.astro.trader.data.brokerTzLabel
import id.astro.trader.data.brokerZone
import id.astro.trader.data.mapAgentOverlay
import id.astro.trader.data.mapCandles
import id.astro.trader.data.mapChartIndicators
import id.astro.trader.data.mapChartMarkers
import id.astro.trader.data.mapEngineMetrics
import id.astro.trader.data.mapEvalAudit
import id.astro.trader.data.mapEvalLessons
import id.astro.trader.data.mapEvalProposals
import id.astro.trader.data.mapEvaluationV1
import id.astro.trader.data.mapFunds
import id.astro.trader.data.mapJournal
import id.astro.trader.data.mapNews
import id.astro.trader.data.mapRisk
import id.astro.trader.data.mapStatus
import id.astro.trader.data.mapStrategies
import id.astro.trader.data.mapTickerLog
import id.astro.trader.data.newsFilterEnabled
import id.astro.trader.data.normalizeCurrencyCode
import id.astro.trader.data.optNullableString
import id.astro.trader.data.optNullableStringOrNull
import id.astro.trader.data.parseIdNumber
import id.astro.trader.data.refreshTickerOpenLine
import id.astro.trader.loadMarkerDetail as loadMarkerDetailFromServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resets the dashboard to its default state when the account changed;
 * otherwise returns the current state unchanged.
 */
fun statusMapBase(accountChanged: Boolean, current: DashboardState): DashboardState {
    // Called from applyStatus before mapStatus runs, so the figures of an account that was
    // switched away from never seed the new account's dashboard.
    if (!accountChanged) return current
    return DashboardState()
}

/**
 * Pick the countdown value: use server value when available,
 * otherwise fall back to the device-side value.
 */
fun chooseCandleRemainingSec(serverSec: Int?, deviceSec: Int): Int = serverSec ?: deviceSec

/**
 * Decrement countdown by 1, rolling over to 300 once it reaches 1 or below.
 */
fun tickCandleRemainingSec(current: Int): Int = if (current <= 1) 300 else current - 1

/**
 * Resolve manual disconnect power state: prefer server field if present.
 */
fun resolveManualDisconnectPower(hasServerValue: Boolean, serverValue: Boolean, localValue: Boolean): Boolean = if (hasServerValue) serverValue else localValue

/**
 * The ViewModel is normally built through the companion factory. prefs holds the persisted session
 * and settings, api performs the HTTP calls, and appContext is used for the trade monitor service
 * and for notifications.
 */
class MainViewModel(
    internal val prefs: AppPrefs,
    internal val api: AstroApi,
    private val appContext: Context,
) : ViewModel() {

    /**
     * The initial value is seeded entirely from prefs. A stored session token therefore shows the
     * user as logged in, with the cached name, licence and avatar, before any network call has
     * returned.
     */
    var state by mutableStateOf(
        AppUiState(
            dashboard = DashboardState(),
            journal = JournalState(),
            evaluation = EvaluationState(),
            risk = RiskConfig(),
            backtest = BacktestConfig(),
            fontScale = prefs.fontScale,
            loggedIn = prefs.sessionToken.isNotBlank(),
            sessionToken = prefs.sessionToken,
            deviceId = prefs.deviceId,
            profile = ProfileState().copy(
                name = prefs.authName.ifBlank { "User" },
                email = prefs.authEmail,
                license = prefs.authLicenseKey.ifBlank { "No License" },
                licenseKey = prefs.authLicenseKey,
                licenseExpiry = prefs.authExpiry,
                deviceId = prefs.deviceId,
                plan = prefs.authPlan,
                role = prefs.authRole,
                isAdmin = prefs.authIsAdmin,
                avatarB64 = prefs.avatarB64,
            ),
            serverUrl = prefs.serverUrl,
            lockscreenEnabled = prefs.lockscreenEnabled,
            hasPin = prefs.authPin.isNotBlank(),
        )
    )
        /**
         * The setter is internal so that extension functions in this module, such as
         * pollVersionOnce, can assign state. Each assignment swaps the whole AppUiState object,
         * and that swap is what Compose observes.
         */
        internal set
    /**
     * This is the handle of the polling loop from startPolling. logout and onCleared cancel it,
     * and ensurePolling restarts the loop when the handle is missing or no longer active.
     */
    private var pollJob: Job? = null
    /**
     * Holds the most recent saveRisk or resetRisk coroutine. A new call overwrites the handle
     * without cancelling the older one, and onCleared cancels it.
     */
    private var actionJob: Job? = null
    /**
     * This is the auto-clear timer of showMessage. It is cancelled on every new message so that an
     * older timer cannot erase a newer message early.
     */
    private var messageJob: Job? = null
    /**
     * refreshAll returns at once while this job is active, so a full refresh never overlaps
     * another one.
     */
    private var refreshJob: Job? = null
    /**
     * This is the account-selection loop started by selectBrokerAccount. cancelBrokerSwitch,
     * clearUserData and onCleared cancel it.
     */
    private var selectJob: Job? = null
    /**
     * This is the PnL sign last accepted by stabilizeCloseSign: 1 for profit, -1 for loss, 0 for
     * flat or no trade.
     */
    private var closeSign = 0
    /**
     * Holds a candidate sign that differs from closeSign and is still waiting for enough
     * consecutive confirmations; 0 means no candidate.
     */
    private var closePendingSign = 0
    /**
     * Counts consecutive readings that match closePendingSign. At 4 the candidate becomes
     * closeSign.
     */
    private var closePendingCount = 0
    /**
     * markStaleIfOld flags the dashboard once more than 5 000 ms have passed since the last good
     * status tick.
     */
    private val staleAfterMs = 5_000L
    // Ticker state: track transaction IDs already seen / notified
    private var tickerBaselineSet = false
    // Bumped on every account switch.
    private var tickerGeneration = 0
    // Set to one minute past the last account switch.
    private var tickerOverwriteUntilMs = 0L
    /**
     * Re-entry guard for loadBotStateOnly. A call that arrives while a bot-state poll is still
     * running returns at once, and the flag is released in a finally block.
     */
    private var botStatePolling = false
    /**
     * Re-entry guard for loadStrategiesOnly. logout also clears it so that the next session starts
     * unblocked.
     */
    private var strategiesPolling = false
    /**
     * Re-entry guard for refreshStatusOnly. It is set before the coroutine launches, so a second
     * call in the same polling tick returns immediately unless force is passed.
     */
    private var statusPolling = false
    /**
     * Re-entry guard for loadRiskOnly. It is released in finally even when the request fails.
     */
    private var riskPolling = false
    /**
     * Makes startRuntime run only once per session, even though both init and login call it.
     * logout resets it so that the next login starts the runtime again.
     */
    private var runtimeStarted = false
    /**
     * Maps a journal period key to the time it was saved and the journal built for it.
     * applyJournalCache ignores entries older than journalCacheTtlMs. The map is cleared on
     * account switch, on disconnect and when a trade closes.
     */
    private val journalCache = mutableMapOf<String, Pair<Long, JournalState>>()
    /**
     * Sixty seconds. A journal cached at 10:00:00 is reused until 10:01:00 and refetched after
     * that.
     */
    internal val journalCacheTtlMs = 60_000L
    /**
     * Insertion order is kept, so trimming to 200 entries in applyTickerPayload removes the oldest
     * ids first.
     */
    private val seenTransactionIds = LinkedHashSet<String>()
    // Whether the server's candle countdown has arrived yet; reset on disconnect.
    private var serverCountdownSeen = false
    // Set once the user disconnects the broker; stale marking is skipped while set.
    // Set after a manual disconnect; background refreshes are skipped while it is true.
    private var manualDisconnected = false
    // Izin notifikasi sudah diminta di sesi ini
    private var notifPermissionAsked = false
    // Account id of the last status fetch; cleared on disconnect.
    private var lastStatusAccountId: String? = null

    /**
     * The journal/evaluation load currently in flight. It is cancelled whenever a different period
     * or account takes over, so an old period's result cannot overwrite the new one.
     */
    private var journalLoadJob: Job? = null
    /**
     * The period that journalLoadJob is loading. It lets loadJournalCached skip a duplicate
     * request for the same period, and it is null when no period load is tracked.
     */
    private var journalLoadPeriod: String? = null

    /**
     * Returns the sign debouncer to its neutral start. It is used on account change, disconnect,
     * clearUserData and whenever no trade is open.
     */
    private fun resetCloseSign() {
        closeSign = 0
        closePendingSign = 0
        closePendingCount = 0
    }

    /**
     * Smooths the sign of the open trade's PnL so the close indicator doesn't flicker around
     * break-even. Example: closeSign is 1 and readings come in as -0.5, -0.2, 0.3, -0.1. The
     * candidate -1 reaches count 2, the 0.3 matches the accepted sign and wipes the candidate, and
     * -0.1 starts again at count 1. A flip to -1 therefore needs four uninterrupted negative
     * readings.
     */
    private fun stabilizeCloseSign(dashboard: DashboardState): DashboardState {
        // With no open trade all counters are cleared, so the next trade starts from sign 0 rather
        // than inheriting the last trade's sign.
        if (dashboard.noTrade) {
            resetCloseSign()
            return dashboard.copy(closePnlSign = 0)
        }
        val pnl = dashboard.tradePnl
        // Data basi atau tanpa PnL: pertahankan tanda terakhir.
        if (dashboard.isDataStale || pnl == null) {
            return dashboard.copy(closePnlSign = closeSign)
        }
        // A PnL of exactly 0.0 counts as its own sign, so four consecutive flat readings move
        // closeSign to 0.
        val rawSign = when {
            pnl > 0.0 -> 1
            pnl < 0.0 -> -1
            else -> 0
        }
        // A reading that agrees with the accepted sign discards any candidate, which is why a flip
        // needs consecutive readings rather than four readings in total.
        if (rawSign == closeSign) {
            closePendingSign = 0
            closePendingCount = 0
            return dashboard.copy(closePnlSign = closeSign)
        }
        // A repeat of the current candidate adds to its count; any other differing sign replaces
        // the candidate and restarts the count at 1.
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
        return dashboard.copy(closePnlSign = closeSign)
    }

    /**
     * The LLM key values live in separate Compose state outside AppUiState. They are written only
     * through these private setters and read through the public getters.
     */
    private fun setLlmKey(value: String) {
        llmKeyValue = value
    }
    /**
     * Holds the key as returned by the server or as last saved. It starts empty until loadLlmKey
     * answers.
     */
    private var llmKeyValue by mutableStateOf("")
    val llmKey get() = llmKeyValue

    private fun setLlmKeyConfigured(value: Boolean) {
        llmKeyConfiguredValue = value
    }
    /**
     * Shows whether the server reports a key as configured. After a successful save it is set from
     * the server reply or, if the reply lacks the field, from whether the saved key was non-blank.
     */
    private var llmKeyConfiguredValue by mutableStateOf(false)
    val llmKeyConfigured get() = llmKeyConfiguredValue

    private fun setLlmKeyCanEdit(value: Boolean) {
        llmKeyCanEditValue = value
    }
    /**
     * Set from the server's can_edit flag. A 403 on save produces the admin-only error message.
     */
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
     * Runs once per ViewModel instance. It wires the unauthorized callback before any request is
     * made and resumes the runtime for a session restored from prefs.
     */
    init {
        // Whenever AstroApi invokes this callback, the session is torn down through
        // onUnauthorized.
        api.onUnauthorized = { onUnauthorized() }
        // loggedIn comes from a non-blank stored session token, so this branch runs on a cold
        // start with a saved session.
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

    /**
     * Runs logout inside viewModelScope, then sets the session-ended message. The message is
     * written directly rather than through showMessage, so no timer clears it.
     */
    private fun onUnauthorized() {
        viewModelScope.launch {
            logout()
            state = state.copy(
                message = "Sesi berakhir. Silakan login kembali.",
            )
        }
    }

    /**
     * Empties dashboard, journal and evaluation and flags that no sample data is in use. Non-admin
     * users go through this both at init and at startRuntime.
     */
    private fun clearSampleData() {
        state = state.copy(
            dashboard = DashboardState(),
            journal = JournalState(),
            evaluation = EvaluationState(),
            usingSampleData = false,
        )
    }

    /**
     * Wipes everything that belongs to the current account before a new session starts. It is used
     * by login and logout. The per-account trackers are reset first so that loads already in
     * flight see the new values.
     */
    private fun clearUserData() {
        // Reset tracker saat akun berganti
        lastStatusAccountId = null
        resetCloseSign()
        manualDisconnected = false
        // Stops a pending account switch so it cannot push the previous account into the new
        // session.
        selectJob?.cancel(); selectJob = null
        // Batalkan load journal yang masih berjalan
        journalLoadJob?.cancel()
        journalLoadPeriod = null
        journalCache.clear()
        // This also bumps the ticker generation, so a ticker fetch already under way is discarded
        // when it returns. Its dashboard edits are replaced by the fresh DashboardState just
        // below.
        clearTickerForAccountSwitch()
        state = state.copy(
            dashboard = DashboardState(),
            journal = JournalState(),
            evaluation = EvaluationState(),
            risk = RiskConfig(),
            backtestResult = null,
            backtestRunning = false,
            usingSampleData = false,
            broker = BrokerState(),
            credentials = CredentialsState(),
        )
    }

    // Bootstrap runtime: refresh data, start polling, countdown, dan profile secara paralel
    private fun startRuntime() {
        // Without this guard a second call would start another countdown loop and a further full
        // refresh, because startCountdown and refreshAll are launched from here.
        if (runtimeStarted) {
            return
        }
        runtimeStarted = true
        // Data sampel hanya tampil untuk admin
        if (!state.profile.isAdmin) {
            clearSampleData()
        }
        // The first full load runs without a toast, and polling and the countdown start right
        // after without waiting for it.
        refreshAll(showToast = false)
        startPolling()
        startCountdown()
        // Pemantau transaksi di latar, selama sesi ada.
        TradeMonitorService.startIfLoggedIn(appContext)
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
        /**
         * Builds prefs and the API client from the supplied context. Only the application context
         * is kept, which lives as long as the process.
         */
        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The factory ignores modelClass and builds a MainViewModel for any request.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val prefs = AppPrefs(context)
                return MainViewModel(prefs, AstroApi(prefs), context.applicationContext) as T
            }
        }
    }

    /**
     * Validates input, posts the credentials without auth, persists the returned session and
     * profile to prefs, resets per-account data and starts the runtime.
     */
    fun login(account: String, password: String) {
        // Ignores a second submit while a login request is still running.
        if (state.authLoading) return
        if (account.isBlank() || password.isBlank()) {
            state = state.copy(authError = "Akun/email dan password wajib diisi.")
            return
        }
        state = state.copy(authLoading = true, authError = null)
        viewModelScope.launch {
            val response = api.postJsonNoAuth("/api/v1/login", JSONObject().put("email", account.trim()).put("password", password))
            // Code 0 or no parsable body is treated as the server being unreachable, as in the
            // other request handlers here.
            if (response.code == 0 || response.body == null) {
                state = state.copy(authLoading = false, authError = "Tidak dapat menghubungi server.")
                return@launch
            }
            // A 401 or a reply without a token is a rejected login. The server's detail text is
            // shown when present, otherwise the default wrong-credentials message.
            if (response.code == 401 || response.body.optNullableString("token").isNullOrBlank()) {
                state = state.copy(authLoading = false, authError = response.body?.optNullableString("detail").orEmpty().ifBlank { "Email atau password salah." })
                return@launch
            }
            val user = response.body.optJSONObject("user")
            // mode falls back to "demo" both when the key is missing and when it is blank.
            val mode = response.body.optNullableString("mode", "demo").orEmpty().ifBlank { "demo" }
            val role = user?.optNullableString("role", "user").orEmpty().ifBlank { "user" }
            // Admin rights are granted only for the exact role string "admin".
            val isAdmin = role == "admin"
            val licence = user?.optNullableString("licence").orEmpty()
            // The licence key prefers license_key and falls back to the licence field. The licence
            // field itself is stored as the plan.
            val licenseKey = user?.optNullableString("license_key").orEmpty().ifBlank { licence }
            prefs.sessionToken = response.body.optNullableString("token").orEmpty()
            prefs.authAccount = account.trim()
            prefs.authName = user?.optNullableString("name").orEmpty()
            prefs.authEmail = user?.optNullableString("email").orEmpty()
            prefs.authLicenseKey = licenseKey
            prefs.authPlan = licence
            // The expiry is cleared here; loadProfile fills it from valid_until once the profile
            // endpoint answers.
            prefs.authExpiry = ""
            prefs.authRole = role
            prefs.authIsAdmin = isAdmin
            state = state.copy(
                authLoading = false,
                loggedIn = true,
                sessionToken = prefs.sessionToken,
                deviceId = prefs.deviceId,
                profile = ProfileState(
                    name = prefs.authName.ifBlank { "User" },
                    email = prefs.authEmail,
                    // Mode shown in upper case and with a capitalised first letter
                    mode = mode.uppercase(Locale.ROOT),
                    accountType = mode.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) },
                    licenseKey = licenseKey,
                    licenseExpiry = "",
                    deviceId = prefs.deviceId,
                    plan = licence,
                    role = role,
                    isAdmin = isAdmin,
                    avatarB64 = prefs.avatarB64
                ),
                authError = null
            )
            // clearUserData runs after the logged-in state is written and leaves profile
            // untouched, so only account data from any previous session is wiped. startRuntime
            // then begins loading for the new session.
            clearUserData()
            startRuntime()
        }
    }

    /**
     * Merges the server profile into the current one. Blank or missing server values keep the
     * existing ones for name, role, licence key and expiry. A null reply leaves everything as it
     * was.
     */
    fun loadProfile() {
        if (!state.loggedIn) return
        viewModelScope.launch {
            val data = api.getObject("/api/v1/settings/profile") ?: return@launch
            val role = data.optString("role", state.profile.role).ifBlank { state.profile.role }
            // The order is license_key, then licence, then the current key. If licence is present
            // but blank the result is blank, and the persisted key is then left unchanged.
            val licenseKey = data.optString("license_key").ifBlank { data.optString("licence", state.profile.licenseKey) }
            if (licenseKey.isNotBlank()) prefs.authLicenseKey = licenseKey
            val expiry = data.optString("valid_until", "")
            if (expiry.isNotBlank()) prefs.authExpiry = expiry
            // isAdmin is recomputed from the merged role on every load, so a role change on the
            // server also changes admin access here and in prefs.
            state = state.copy(profile = state.profile.copy(
                name = data.optString("name", state.profile.name).ifBlank { state.profile.name },
                email = data.optString("email", state.profile.email),
                licenseKey = licenseKey,
                licenseExpiry = expiry.ifBlank { state.profile.licenseExpiry },
                plan = data.optString("licence", state.profile.plan),
                role = role,
                isAdmin = role == "admin"
            ))
            prefs.authRole = role
            prefs.authIsAdmin = role == "admin"
        }
    }

    /**
     * Fetches broker status and the account list concurrently and clears the loading flag only
     * after both have finished. Each child reads state at the moment it writes, so neither
     * overwrites the other's broker fields.
     */
    fun loadBroker() {
        if (!state.loggedIn) return
        viewModelScope.launch {
            state = state.copy(broker = state.broker.copy(loading = true, brokerError = null))
            val statusJob = async { loadBrokerStatus() }
            val accountJob = async { loadBrokerAccounts() }
            statusJob.await()
            accountJob.await()
            state = state.copy(broker = state.broker.copy(loading = false))
        }
    }

    /**
     * Copies the server's connection status into the broker state and the profile's connection
     * flag. When the request fails, only the error fields are cleared and the connection fields
     * keep their last values.
     */
    suspend fun loadBrokerStatus() {
        val json = api.getObject("/api/v1/status") ?: run {
            // Status unavailable: drop any broker error shown before.
            state = state.copy(
                broker = state.broker.copy(
                    error = false,
                    brokerError = null,
                    brokerErrorCode = null
                )
            )
            return
        }
        val connected = json.optBoolean("connected", false)
        val brokerAccount = json.optJSONObject("broker_account")
        // Each fallback step skips blank values: account_id, then accountId, then
        // broker_account.account_id, and finally an empty string.
        val accountId = json.optNullableString("account_id")
            ?.takeIf { it.isNotBlank() }
            ?: json.optNullableString("accountId")
                ?.takeIf { it.isNotBlank() }
            ?: brokerAccount?.optNullableString("account_id").orEmpty()
        val connectedAt = json.optNullableString("connected_at")
            ?.takeIf { it.isNotBlank() }
            ?: brokerAccount?.optNullableString("connected_at").orEmpty()
        val brokerName = json.optNullableString("broker")
            ?.takeIf { it.isNotBlank() }
            ?: brokerAccount?.optNullableString("broker").orEmpty()
        // The broker login is taken from broker_login, then login, then broker_account.login, with
        // blanks skipped at each step.
        val brokerLogin = json.optNullableString("broker_login")
            ?.takeIf { it.isNotBlank() }
            ?: json.optNullableString("login").orEmpty()
                .takeIf { it.isNotBlank() }
            ?: brokerAccount?.optNullableString("login").orEmpty()
        val brokerError = json.optNullableString("broker_error")
        val brokerErrorCode = json.optNullableStringOrNull("broker_error_code")
        // With no error text, the server's code is passed through unchanged. With error text,
        // BrokerErrors.describe supplies the message, and an explicit server code wins over the
        // code it detected.
        val (resolvedError, resolvedCode) = if (brokerError.isNullOrBlank()) {
            null to brokerErrorCode
        } else {
            val (friendly, detected) = BrokerErrors.describe(brokerError)
            friendly to (if (brokerErrorCode != null) brokerErrorCode else detected)
        }
        // is_live defaults to whether mode equals "live" ignoring case. activeAccountId keeps the
        // current selection when the status names no account.
        state = state.copy(
            broker = state.broker.copy(
                connected = connected,
                error = resolvedError != null,
                accountId = accountId,
                connectedAt = connectedAt,
                broker = brokerName,
                brokerLogin = brokerLogin,
                isLive = json.optBoolean(
                    "is_live",
                    json.optNullableString("mode", "demo").equals("live", ignoreCase = true)
                ),
                brokerError = resolvedError,
                brokerErrorCode = resolvedCode,
                // Keep the current selection when the status names no account.
                activeAccountId = if (accountId.isBlank()) state.broker.activeAccountId else accountId
            ),
            profile = state.profile.copy(ctraderConnected = connected)
        )
    }

    /**
     * Replaces the broker account list with the server's list. A failed request empties the list
     * rather than keeping the stale one.
     */
    suspend fun loadBrokerAccounts() {
        val json = api.getObject("/api/v1/broker/accounts") ?: run {
            state = state.copy(
                broker = state.broker.copy(accounts = emptyList())
            )
            return
        }
        // A reply without an accounts array yields an empty list.
        val accountsArray = json.optJSONArray("accounts") ?: JSONArray()
        val accounts = ArrayList<BrokerAccount>(accountsArray.length())
        for (index in 0 until accountsArray.length()) {
            // Entries that are not JSON objects are skipped.
            val item = accountsArray.optJSONObject(index) ?: continue
            // The id comes from account_id, falling back to id. An entry that still has a blank id
            // is dropped.
            val brokerAccountId = item.optNullableString("account_id")
                ?.takeIf { it.isNotBlank() }
                ?: item.optNullableString("id")
                    ?.takeIf { it.isNotBlank() }
                    .orEmpty()
            if (brokerAccountId.isBlank()) continue
            // The login defaults to the account id. Balance, equity and leverage stay null when
            // the key is absent or JSON null, rather than becoming 0.
            accounts.add(
                BrokerAccount(
                    accountId = brokerAccountId,
                    brokerLogin = item.optNullableString("login")?.takeIf { it.isNotBlank() } ?: brokerAccountId,
                    isLive = item.optBoolean("is_live", false),
                    balance = item.takeIf { it.has("balance") && !it.isNull("balance") }?.optDouble("balance"),
                    equity = item.takeIf { it.has("equity") && !it.isNull("equity") }?.optDouble("equity"),
                    currency = item.optNullableString("currency").normalizeCurrencyCode(),
                    stale = item.optBoolean("stale", false),
                    broker = item.optNullableString("broker"),
                    leverage = item.takeIf { it.has("leverage") && !it.isNull("leverage") }?.optInt("leverage")
                )
            )
        }
        state = state.copy(broker = state.broker.copy(accounts = accounts))
    }

    /**
     * Asks the server to switch accounts. On acceptance it wipes per-account data, then polls
     * status once a second for up to 60 s until the new account is connected and loaded, and
     * finally jumps to the dashboard.
     */
    fun selectBrokerAccount(accountId: String, onDone: ((Boolean) -> Unit)? = null) {
        // Only one switch can run at a time; the flag is cleared on every exit, including by
        // cancelBrokerSwitch.
        if (state.broker.selecting) return
        selectJob = viewModelScope.launch {
            state = state.copy(
                broker = state.broker.copy(selecting = true, switchError = null)
            )
            val body = JSONObject().apply {
                // Numeric ids are sent as JSON numbers and others as strings, for example "40123"
                // becomes 40123 while "demo-7" stays a string.
                val numeric = accountId.toLongOrNull()
                if (numeric != null) {
                    put("account_id", numeric)
                } else {
                    put("account_id", accountId)
                }
            }
            val response = api.postJsonResult("/api/v1/broker/select-account", body)
            val payload = response.body
            // The switch counts as failed on a non-2xx code, a missing body, or an ok field that
            // is absent or false.
            if (response.code !in 200..299 || payload == null || !payload.optBoolean("ok", false)) {
                val detail = (response.body?.optNullableString("detail") ?: "").ifBlank {
                    response.body?.optNullableString("error") ?: ""
                }
                // A server detail other than "Not Found" is described through BrokerErrors.
                // Otherwise code 0 gets the no-connection text, and any other code is reported
                // with its number.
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
                        switchError = shown
                    )
                )
                showMessage(shown)
                onDone?.invoke(false)
                return@launch
            }

            // Runs only after the server accepted the switch, so a failed switch leaves the old
            // ticker intact.
            clearTickerForAccountSwitch()
            // The journal period survives the switch, so the new account's journal loads for the
            // same period the user had open.
            val preservedPeriod = state.journal.period
            val preservedLabel = state.journal.periodLabel
            manualDisconnected = false
            // Recording the new id first means the first status that names it is not seen by
            // applyStatus as another account change, which would clear the ticker a second time.
            lastStatusAccountId = accountId
            state = state.copy(
                dashboard = DashboardState(),
                journal = JournalState(period = preservedPeriod, periodLabel = preservedLabel),
                evaluation = EvaluationState(),
                broker = state.broker.copy(
                    activeAccountId = accountId
                )
            )

            // Poll the status for up to 60 s until the new account is connected and its data is loaded.
            var statusReady = false
            var journalReady = false
            var tickerReady = false
            // Every status poll below also goes through applyStatus, so the dashboard fills in
            // progressively while waiting.
            val readyDeadline = System.currentTimeMillis() + 60_000L
            while (System.currentTimeMillis() < readyDeadline) {
                val status = api.getObject("/api/v1/status")
                if (status != null) {
                    applyStatus(status)
                    applyDailyEquityCurve()
                    val activeId = status.optNullableString("account_id").orEmpty().ifBlank {
                        status.optJSONObject("broker_account")?.optNullableString("account_id").orEmpty()
                    }
                    // A poll counts as ready only when the server is connected, reports exactly
                    // the requested account, and carries both equity and positions.
                    statusReady = status.optBoolean("connected", false) &&
                        activeId == accountId &&
                        status.has("equity") &&
                        status.has("positions")
                } else {
                    statusReady = false
                }
                // The journal and the ticker are each loaded once, on the first ready poll, and
                // are not reloaded on later iterations.
                if (statusReady && !journalReady) {
                    loadJournalAndEvaluation(preservedPeriod, preservedLabel)
                    journalReady = true
                }
                if (statusReady && !tickerReady) {
                    loadTickerOnly()
                    tickerReady = true
                }
                // The loop exits early once the dashboard has a deposit value. Otherwise it keeps
                // polling every second until the deadline. Example: if readiness comes on the 3rd
                // poll and the deposit on the 5th, it breaks after about 4 s of delays.
                if (statusReady && journalReady && tickerReady &&
                    (state.dashboard.deposit != null || System.currentTimeMillis() >= readyDeadline)
                ) {
                    break
                }
                delay(1_000)
            }

            // This runs whether readiness was reached or the deadline passed, so onDone receives
            // true whenever the server accepted the selection.
            loadBrokerStatus()
            state = state.copy(
                broker = state.broker.copy(selecting = false)
            )
            state = state.copy(selectedTab = NavTab.DASHBOARD)
            onDone?.invoke(true)
        }
    }

    /**
     * The selecting flag is cleared here because the cancelled coroutine stops at its next
     * suspension and never reaches its own reset.
     */
    fun cancelBrokerSwitch() {
        selectJob?.cancel()
        selectJob = null
        state = state.copy(
            broker = state.broker.copy(selecting = false)
        )
    }

    /**
     * Requests an OAuth start URL and stores it as ctraderAuthUrl. clearCtraderAuthUrl removes it
     * again. Failures are reported with the same message rules as the account switch.
     */
    fun startBrokerOAuth() {
        viewModelScope.launch {
            val payload = api.getObjectResult("/api/v1/broker/oauth/start")
            val authUrl = payload.body?.optNullableString("auth_url").orEmpty()
            if (authUrl.isNotBlank()) {
                state = state.copy(ctraderAuthUrl = authUrl)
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

    /**
     * Handles the result of the cTrader OAuth deep link. On success the broker is
     * reloaded and the account list is polled until a new account shows up; on
     * error a message is shown.
     */
    fun onOAuthDeepLink(status: String) {
        // Only "success" and "error" are acted on, compared case-insensitively; any other status
        // is ignored.
        if (!state.loggedIn) return
        when (status.lowercase(Locale.US)) {
            "success" -> {
                viewModelScope.launch {
                    selectTab(NavTab.SETTINGS)
                    // Ask the UI to open the broker dialog.
                    state = state.copy(openBrokerDialog = true)
                    // Get a snapshot of the previous account ids
                    // vs current state.broker.accounts.
                    val prevIds = state.broker.accounts.map { it.accountId }.toSet()
                    // loadBroker launches its own coroutine and isn't awaited; the loop below
                    // polls the account list itself.
                    loadBroker()
                    // Poll the account list up to 5 times, 2s apart, until a new account appears.
                    var attempt = 1
                    var tokenReady = false
                    while (attempt < 6) {
                        delay(2000)
                        loadBrokerAccounts()
                        // Look for an account id that wasn't there before.
                        if (state.broker.accounts.any { it.accountId !in prevIds }) {
                            tokenReady = true
                            break
                        }
                        attempt++
                    }
                    // The hint appears only when no accounts exist at all. If older accounts are
                    // present but no new one appeared, nothing is shown.
                    if (!tokenReady && state.broker.accounts.isEmpty()) {
                        showMessage("Akun broker belum tersedia — token mungkin belum siap. Buka lagi Koneksi cTrader sebentar lagi.")
                    }
                }
            }
            "error" -> showMessage("Gagal menghubungkan cTrader. Silakan coba lagi.")
            else -> {}
        }
    }

    fun consumeOpenBrokerDialog() {
        state = state.copy(openBrokerDialog = false)
    }

    /**
     * Disconnects the broker on the server. [onResult] gets `true` once the server
     * confirmed the disconnect and `false` otherwise.
     */
    fun disconnectBroker(onResult: (ok: Boolean) -> Unit) {
        // A second tap while the disconnect request is in flight is ignored.
        if (state.broker.disconnecting) return
        viewModelScope.launch {
            // Mark the disconnect as in flight so it can't be started twice.
            state = state.copy(broker = state.broker.copy(disconnecting = true))
            val result = api.postJsonResult("/api/v1/broker/disconnect", JSONObject())
            // Failure means a non-2xx code or an ok field that isn't true. Only the disconnecting
            // flag is rolled back; all account data stays.
            if (result.code !in 200..299 || result.body?.optBoolean("ok", false) != true) {
                val detail = result.body?.optNullableString("detail").orEmpty()
                    .ifBlank { result.body?.optNullableString("error").orEmpty() }
                    .takeIf { it.isNotBlank() && !it.equals("Not Found", ignoreCase = true) }
                // Prefer the server's error text, otherwise describe the HTTP result.
                val humanized = when {
                    detail != null -> BrokerErrors.describe(detail).first
                    result.code == 0 -> "Tidak dapat menghubungi server. Periksa koneksi lalu coba lagi."
                    else -> "Gagal memutuskan broker (server menjawab ${result.code})."
                }
                state = state.copy(broker = state.broker.copy(disconnecting = false))
                showMessage(humanized)
                onResult(false)
                return@launch
            }
            // From here on the server has confirmed the disconnect, so every per-account tracker
            // is reset before the state is wiped.
            clearTickerForAccountSwitch()

            val currentPeriod = state.journal.period
            val currentPeriodLabel = state.journal.periodLabel
            lastStatusAccountId = null
            resetCloseSign()
            // While this is set, applyStatus shows only a blank dashboard and the journal,
            // evaluation and chart loaders return early. It is cleared once a status reports a
            // connected account.
            manualDisconnected = true
            // Makes the countdown loop fall back to the device clock until a status supplies a
            // server countdown again.
            serverCountdownSeen = false
            journalLoadJob?.cancel()
            journalLoadPeriod = null

            journalCache.clear()
            // Drop everything that belonged to the disconnected account, keeping the journal period.
            state = state.copy(
                dashboard = emptyDashboard(),
                journal = JournalState(
                    period = currentPeriod,
                    periodLabel = currentPeriodLabel,
                ),
                evaluation = state.evaluation.resetForDisconnect(currentPeriod, currentPeriodLabel),
                profile = state.profile.copy(
                    ctraderConnected = false,
                ),

                broker = BrokerState(),
            )
            showMessage("Broker berhasil diputuskan.")
            onResult(true)
            // Forced past the status-poll guard. Because manualDisconnected is set, the reply only
            // refreshes power and connection on the blank dashboard.
            refreshStatusOnly(true)
            // These run after the wipe, so the broker fields and the account list are rebuilt from
            // the server's post-disconnect view.
            loadBrokerStatus()
            loadBrokerAccounts()
        }
    }

    /** Clears the pending cTrader authorization URL. */
    fun clearCtraderAuthUrl() {
        state = state.copy(ctraderAuthUrl = null)
    }

    /** Current WIB wall-clock, e.g. "14:35" (24h, HH:mm). */
    private fun wibClockLabel(nowMs: Long = System.currentTimeMillis()): String {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe.
        val fmt = SimpleDateFormat("HH:mm", Locale.US)
        // The clock always shows Jakarta time, whatever the device's own time zone is.
        fmt.timeZone = TimeZone.getTimeZone("Asia/Jakarta")
        return fmt.format(Date(nowMs))
    }

    /** Current broker wall-clock (24h, HH:mm) for the given UTC offset in minutes. */
    private fun brokerClockLabel(
        nowMs: Long = System.currentTimeMillis(),
        offsetMin: Int = state.dashboard.brokerUtcOffsetMin,
    ): String {
        // The broker zone comes from the offset the status reported. A change of offset therefore
        // changes this clock on the next call.
        val fmt = SimpleDateFormat("HH:mm", Locale.US)
        fmt.timeZone = brokerZone(offsetMin)
        return fmt.format(Date(nowMs))
    }

    /**
     * A blank dashboard that only shows the local WIB clock and the device-side
     * candle countdown.
     */
    private fun emptyDashboard(): DashboardState {
        // The countdown comes from the device clock, because a blank dashboard has no server value
        // to use.
        val remainingSec = deviceCandleRemainingSec()
        return DashboardState(
            wibTime = wibClockLabel() + " WIB",
            candleCountdown = formatCandleCountdown(remainingSec),
            candleRemainingSec = remainingSec,
        )
    }

    /**
     * Marks the dashboard stale when the last status update is older than
     * [staleAfterMs]. Does nothing after a manual disconnect.
     */
    private fun markStaleIfOld() {
        // While manually disconnected the dashboard is blank, so staleness is not marked.
        if (manualDisconnected) return
        val db = state.dashboard
        // A timestamp of 0 means no good status tick has arrived yet, so the data is never marked
        // stale before the first one.
        if (db.statusUpdatedAtMs <= 0) return
        // Example: with the last good tick at 10:00:00.000 and now 10:00:05.200, 5 200 ms exceeds
        // 5 000 and the flag is set. The write happens only on the transition, so no needless
        // state updates follow.
        if (!db.isDataStale && System.currentTimeMillis() - db.statusUpdatedAtMs > staleAfterMs) {
            state = state.copy(dashboard = db.copy(isDataStale = true))
        }
    }

    /**
     * Resets the transaction ticker when the broker account changes, so the new
     * account starts from a fresh baseline.
     */
    private fun clearTickerForAccountSwitch() {
        // Forgetting seen ids means the next payload becomes a new baseline rather than a burst of
        // notifications.
        seenTransactionIds.clear()
        tickerBaselineSet = false
        // Any ticker fetch that captured the old generation is dropped by applyTickerPayload when
        // it returns.
        tickerGeneration++
        tickerOverwriteUntilMs = System.currentTimeMillis() + TICKER_OVERWRITE_WINDOW_MS
        // The persisted notified-id set is emptied as well, so an id from the old account isn't
        // suppressed for the new one.
        prefs.clearTxNotified()
        state = state.copy(dashboard = state.dashboard.copy(
            logText = "",
            logTime = "",
            logEntries = emptyList(),
            tickerTransactions = emptyList(),
            tickerEvents = emptyList(),
            tickerProcesses = emptyList(),
        ))
    }

    /**
     * Restarts polling when the loop has ended, for example after a cancellation, and leaves a
     * running loop alone.
     */
    private fun ensurePolling() {
        if (pollJob?.isActive == true) return
        startPolling()
    }

    /**
     * Makes sure polling runs, then forces a status refresh past the poll guard and reloads the
     * broker status.
     */
    fun refreshCtraderNow() {
        if (!state.loggedIn) return
        ensurePolling()
        viewModelScope.launch {
            refreshStatusOnly(force = true)
            loadBrokerStatus()
        }
    }

    /**
     * A null object yields an empty CredBlock. hasData is true when any of client_id,
     * client_secret, access_token or account_id is non-blank; refresh_token is not counted.
     */
    private fun parseCredBlock(obj: JSONObject?): CredBlock {
        if (obj == null) return CredBlock()
        return CredBlock(
            clientId = obj.optNullableString("client_id"),
            clientSecret = obj.optNullableString("client_secret"),
            accessToken = obj.optNullableString("access_token"),
            refreshToken = obj.optNullableString("refresh_token"),
            accountId = obj.optNullableString("account_id"),
            hasData = listOf("client_id", "client_secret", "access_token", "account_id")
                .any { !obj.optNullableString(it).isNullOrBlank() }
        )
    }

    fun loadCredentials() {
        // Only admins load credentials, and a load already in progress is not repeated.
        if (!state.profile.isAdmin || state.credentials.loading) return
        viewModelScope.launch {
            state = state.copy(credentials = state.credentials.copy(loading = true))
            val result = api.getObject("/api/v1/credentials")
            if (result != null) {
                // The reply is treated as one block. It becomes the demo block, and the live block
                // is left empty.
                state = state.copy(
                        credentials = CredentialsState(
                            loading = false,
                            loaded = true,
                            activeMode = "demo",
                            demo = parseCredBlock(result),
                            live = CredBlock()
                        )
                    )
            } else {
                state = state.copy(credentials = state.credentials.copy(loading = false, statusMessage = "Tidak dapat memuat kredensial.", statusOk = false))
            }
        }
    }

    /**
     * Any tab value other than "demo" or "live" is ignored.
     */
    fun setCredTab(tab: String) {
        if (tab != "demo" && tab != "live") return
        state = state.copy(credTab = tab)
    }

    fun setCredEditing(editing: Boolean) {
        state = state.copy(credEditing = editing)
    }

    /**
     * Posts the block's account id, client id, client secret and access token. On ok the edit mode
     * is closed and credentials are reloaded from the server.
     */
    fun saveCredentials(mode: String, block: CredBlock) {
        if (state.credentials.saving) return
        viewModelScope.launch {
            state = state.copy(credentials = state.credentials.copy(saving = true))
            val body = JSONObject().apply {
                put("account_id", block.accountId)
                put("client_id", block.clientId)
                put("client_secret", block.clientSecret)
                put("access_token", block.accessToken)
            }
            val result = api.postJson("/api/v1/credentials", body)
            // Success requires the ok field to be exactly true. A null reply also takes the
            // failure branch.
            if (result?.optBoolean("ok") == true) {
                state = state.copy(
                        credentials = state.credentials.copy(
                            saving = false,
                            statusMessage = result.optString("msg", "Credentials saved."),
                            statusOk = true
                        ),
                        credEditing = false
                    )
                showMessage(result.optString("msg", "Credentials saved."))
                loadCredentials()
            } else {
                // The error text comes from error, then detail, then the default save-failed
                // message.
                val msg = result?.optString("error").orEmpty().ifBlank {
                    result?.optString("detail").orEmpty()
                }.ifBlank { "Gagal menyimpan kredensial." }
                state = state.copy(credentials = state.credentials.copy(saving = false, statusMessage = msg, statusOk = false))
                showMessage(msg)
            }
        }
    }

    fun detectBrokerAccount(mode: String, block: CredBlock, onDetected: ((String?) -> Unit)? = null) {
        // Deteksi Account ID belum didukung; hanya tampilkan pesan ke user.
        val msg = "Deteksi Account ID belum tersedia di server baru."
        state = state.copy(
                credentials = state.credentials.copy(
                    statusMessage = msg,
                    statusOk = false
                )
            )
        showMessage(msg)
    }

    fun resetCredentials(mode: String) {
        saveCredentials(mode, CredBlock())
    }

    /**
     * Ends the session. It stops polling, clears persisted auth, stops the trade monitor service
     * and wipes all account data, while the device id stays in the profile.
     */
    fun logout() {
        pollJob?.cancel()
        pollJob = null
        // The guard flags are cleared so the next session's first polls aren't turned away.
        statusPolling = false
        strategiesPolling = false
        prefs.clearAuth()
        TradeMonitorService.stop(appContext)
        // Lets the next login run startRuntime again.
        runtimeStarted = false
        clearUserData()
        state = state.copy(
                loggedIn = false,
                sessionToken = "",
                profile = ProfileState(deviceId = prefs.deviceId)
            )
    }

    /**
     * Enabling requires a stored PIN; disabling is always allowed.
     */
    fun setLockscreenEnabled(enabled: Boolean) {
        if (enabled && prefs.authPin.isNullOrBlank()) {
            showMessage("Atur PIN dulu lewat Ubah Sandi.")
            return
        }
        prefs.lockscreenEnabled = enabled
        state = state.copy(lockscreenEnabled = enabled)
    }

    /**
     * Returns false whenever either the entered or the stored PIN is blank, so an empty PIN never
     * matches.
     */
    fun verifyPin(pin: String): Boolean = pin.isNotBlank() && !prefs.authPin.isNullOrBlank() && pin == prefs.authPin

    fun changePassword(oldPass: String, newPass: String, newPin: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            runChangePassword(oldPass, newPass, newPin, onResult)
        }
    }

    /**
     * The avatar is stored only in prefs on this device; no request is made.
     */
    fun uploadAvatar(base64: String) {
        // Nyimpan foto profil lokal (di perangkat ini).
        prefs.avatarB64 = base64
        state = state.copy(profile = state.profile.copy(avatarB64 = base64))
        showMessage("Foto profil disimpan di perangkat ini.")
    }

    fun selectTab(tab: NavTab) {
        // Read before the state update so selectTabLoad receives the tab being left.
        val prev = state.selectedTab
        state = state.copy(selectedTab = tab)
        viewModelScope.launch {
            selectTabLoad(tab, prev)
        }
    }

    /**
     * Runs the full refresh without a confirmation toast. A refresh already in progress makes this
     * a no-op.
     */
    fun refreshSilently() {
        refreshAll(showToast = false)
    }

    fun refreshNow() {
        refreshAll(showToast = true)
    }

    /**
     * Loads only news, updating the news list and the dashboard's news count and filter flag.
     */
    fun refreshNewsOnly() {
        viewModelScope.launch {
            try {
                // A failed request or any exception keeps the previous news.
                val payload = api.getObject("/api/v1/news") ?: return@launch
                val events = mapNews(payload)
                val filterEnabled = newsFilterEnabled(payload)
                state = state.copy(
                    dashboard = state.dashboard.copy(
                        newsFilterOn = filterEnabled,
                        newsCount = events.size
                    ),
                    news = events
                )
            } catch (_: Throwable) {
                // on failure the previous news data is kept
            }
        }
    }

    /**
     * Example: message A at 0 s and message B at 2 s. A's timer is cancelled, and B is cleared at
     * 5.2 s.
     */
    fun showMessage(text: String) {
        messageJob?.cancel()
        state = state.copy(message = text)
        messageJob = viewModelScope.launch {
            delay(3_200)
            state = state.copy(message = null)
        }
    }

    fun clearMessage() { state = state.copy(message = null) }

    /**
     * Returns true only after applying an entry younger than the TTL. Example: an entry saved at t
     * and read at t+61 s fails the 60 000 ms check and returns false.
     */
    private fun applyJournalCache(period: String): Boolean {
        val (savedAt, cached) = journalCache[period] ?: return false
        if (System.currentTimeMillis() - savedAt > journalCacheTtlMs) return false
        state = state.copy(journal = cached)
        return true
    }

    /**
     * Loads the journal for a period without extra requests. A fresh cache entry is shown at once
     * and only the evaluation is refetched. Otherwise one combined load runs.
     */
    internal fun loadJournalCached(period: String, label: String) {
        if (manualDisconnected) return
        // On a cache hit the journal is already current, so only the evaluation is reloaded, under
        // journalLoadJob so that a later call can cancel it.
        if (applyJournalCache(period)) {
            journalLoadJob?.cancel()
            journalLoadPeriod = null
            journalLoadJob = viewModelScope.launch { loadEvaluation(period, label) }
            return
        }
        // A load of the same period that is still running is reused; a load of another period is
        // cancelled and replaced.
        if (journalLoadJob?.isActive == true && journalLoadPeriod == period) return
        journalLoadJob?.cancel()
        journalLoadPeriod = period
        journalLoadJob = viewModelScope.launch { loadJournalAndEvaluation(period, label) }
    }

    /**
     * Keeps the currency and the lessons, proposals, auto-learn and audit results along with their
     * loaded and available flags. Every other field returns to its default so the period tables
     * are refetched.
     */
    private fun EvaluationState.resetForPeriod(period: String, label: String): EvaluationState = EvaluationState(
        period = period,
        periodLabel = label,
        currency = currency,
        lessons = lessons,
        lessonsLoaded = lessonsLoaded,
        lessonsAvailable = lessonsAvailable,
        tradesAnalyzed = tradesAnalyzed,
        proposals = proposals,
        proposalsLoaded = proposalsLoaded,
        proposalsAvailable = proposalsAvailable,
        autoLearnEnabled = autoLearnEnabled,
        autoLearnLoaded = autoLearnLoaded,
        autoLearnAvailable = autoLearnAvailable,
        auditEntries = auditEntries,
        auditLoaded = auditLoaded,
        auditAvailable = auditAvailable
    )

    // Only the period is kept; all loaded evaluation data is dropped.
    private fun EvaluationState.resetForDisconnect(period: String, label: String): EvaluationState = EvaluationState(
        period = period,
        periodLabel = label
    )

    /**
     * Switches the journal back to today. A cached today entry is shown at once whatever its age,
     * because no TTL is checked here, and is then reloaded.
     */
    internal fun resetPeriodToToday() {
        // While disconnected only the labels change and no request is made.
        if (manualDisconnected) {
            state = state.copy(journal = JournalState(period = "today", periodLabel = "Hari Ini"), evaluation = state.evaluation.resetForDisconnect("today", "Hari Ini"))
            return
        }
        val cached = journalCache["today"]
        if (cached != null) {
            state = state.copy(journal = cached.second, evaluation = state.evaluation.resetForPeriod("today", "Hari Ini"))
            journalLoadJob?.cancel()
            journalLoadPeriod = "today"
            journalLoadJob = viewModelScope.launch { loadJournalAndEvaluation("today", "Hari Ini") }
        } else {
            selectPeriod("today", "Hari Ini")
        }
    }

    /**
     * Switches the journal and evaluation to a period. While disconnected only the labels change.
     * A fresh cache hit shows immediately and reloads only the evaluation. A miss shows a blank
     * journal with periodLoading set until the load ends.
     */
    fun selectPeriod(period: String, label: String) {
        if (manualDisconnected) {
            state = state.copy(
                    journal = JournalState(
                        period = period,
                        periodLabel = label,
                    ),
                    evaluation = state.evaluation.resetForDisconnect(period, label),
                    periodLoading = false,
                )
            return
        }
        // The previous period's load is cancelled first so its result cannot land on the new
        // period.
        journalLoadJob?.cancel()
        journalLoadPeriod = null
        if (applyJournalCache(period)) {
            state = state.copy(
                    evaluation = state.evaluation.resetForPeriod(period, label),
                    periodLoading = false,
                )
            journalLoadJob = viewModelScope.launch {
                loadEvaluation(period, label)
            }
            return
        }
        // On a miss the old period's journal is blanked at once, so no figures from the previous
        // period are shown under the new label.
        state = state.copy(
                evaluation = state.evaluation.resetForPeriod(period, label),
                journal = JournalState(
                    period = period,
                    periodLabel = label,
                ),
                periodLoading = true,
            )
        journalLoadPeriod = period
        journalLoadJob = viewModelScope.launch {
            try {
                loadJournalAndEvaluation(period, label)
            } finally {
                // This runs in finally, so periodLoading is cleared on success, failure and
                // cancellation alike.
                state = state.copy(
                        periodLoading = false,
                    )
            }
        }
    }

    /**
     * State is read back from prefs, so the screen shows whatever value prefs actually kept.
     */
    fun setFontScale(scale: Float) {
        prefs.fontScale = scale
        state = state.copy(
                fontScale = prefs.fontScale,
            )
    }

    fun toggleBot() {
        // The target is the opposite of the current dashboard flag, computed before the request.
        val target = !state.dashboard.botRunning
        viewModelScope.launch {
            val r = api.postJson("/api/v1/bot/power", JSONObject().put("enabled", target))
            if (r == null) {
                showMessage("Tidak dapat mengubah status bot.")
                return@launch
            }
            // The server's echoed enabled value wins; the requested target is used only when the
            // reply lacks it.
            val running = r.optBoolean("enabled", target)
            state = state.copy(
                    powerOn = running,
                    dashboard = state.dashboard.copy(
                        botRunning = running,
                    ),
                )
            showMessage(if (running) "Bot dijalankan" else "Bot dihentikan")
            // Refreshes the ticker so the bot start or stop shows there without waiting for the
            // next ticker interval.
            loadTickerOnly()
        }
    }

    // ── LLM API Key helpers ────────────────────────────────────────────
    fun loadLlmKey() {
        // Loads the key, configured flag and edit permission. The loading flag wraps the request,
        // and a null reply sets only the error.
        if (!state.loggedIn) return
        viewModelScope.launch {
            setLlmKeyLoading(true)
            setLlmKeyError(null)
            val r = api.getObject("/api/v1/llm-key")
            if (r == null) {
                setLlmKeyError("Tidak dapat memuat API Key LLM.")
            } else {
                setLlmKeyConfigured(r.optBoolean("configured", false))
                setLlmKeyCanEdit(r.optBoolean("can_edit", false))
                setLlmKey(r.optNullableString("api_key"))
            }
            setLlmKeyLoading(false)
        }
    }

    /**
     * Maps the save result to state and a callback. 200 with ok true succeeds; 403, 400 and any
     * other result each set their own error text, and that text is passed to onResult.
     */
    fun saveLlmKey(key: String, onResult: (Boolean, String?) -> Unit = { _, _ -> }) {
        if (!state.loggedIn) {
            onResult(false, "Belum login.")
            return
        }
        viewModelScope.launch {
            setLlmKeyLoading(true)
            setLlmKeyError(null)
            val result = api.postJsonResult(
                "/api/v1/llm-key",
                JSONObject().put("api_key", key),
            )
            setLlmKeyLoading(false)
            when {
                result.code == 200 && result.body?.optBoolean("ok", false) == true -> {
                    // configured comes from the reply, falling back to whether the key was
                    // non-blank. Example: saving "" with no configured field in the reply sets
                    // configured to false.
                    val configured = result.body?.optBoolean("configured", key.isNotBlank()) ?: key.isNotBlank()
                    setLlmKeyConfigured(configured)
                    setLlmKey(key)
                    onResult(true, null)
                }
                result.code == 403 -> {
                    setLlmKeyError("Hanya admin/developer yang dapat mengubah API Key LLM.")
                    onResult(false, llmKeyError)
                }
                result.code == 400 -> {
                    setLlmKeyError("API key LLM harus diawali 'sk-' atau 'rc_live_'")
                    onResult(false, llmKeyError)
                }
                else -> {
                    setLlmKeyError("Tidak dapat menyimpan API Key LLM.")
                    onResult(false, llmKeyError)
                }
            }
        }
    }

    /**
     * Posts a trade command for the current position, setting the dashboard busy flag for the
     * duration. On ok it reloads the bot state so the be and trailing flags reflect the result.
     */
    fun tradeAction(path: String, successText: String, enabled: Boolean? = null) {
        viewModelScope.launch {
            // The dashboard busy flag stays set for the whole request and is cleared on every exit path.
            state = state.copy(dashboard = state.dashboard.copy(tradeBusy = true))
            try {
                // With no tracked position the body carries JSON null for position_id.
                val body = JSONObject().put("position_id", state.dashboard.tradePositionId ?: JSONObject.NULL)
                // An explicit enabled value is sent as given. For the be and trailing paths
                // without one, the current flag is toggled; for example, beEnabled true sends
                // enabled false. Other paths send no enabled field.
                when {
                    enabled != null -> body.put("enabled", enabled)
                    path.endsWith("/trade/be") -> body.put("enabled", !state.dashboard.beEnabled)
                    path.endsWith("/trade/trailing") -> body.put("enabled", !state.dashboard.trailingEnabled)
                }
                val result = api.postJsonResult(path, body)
                // Code 0 or no body means no usable reply. The finally block still clears the busy
                // flag.
                if (result.code == 0 || result.body == null) {
                    showMessage("Gagal menghubungi server")
                    return@launch
                }
                if (result.body.optBoolean("ok", false)) {
                    showMessage(successText)
                    loadBotStateOnly()
                } else {
                    // A rejected command shows the server's detail, or the default failure text
                    // when the detail is missing or blank.
                    showMessage(result.body.optString("detail", "Perintah gagal").ifBlank { "Perintah gagal" })
                }
            } finally {
                state = state.copy(dashboard = state.dashboard.copy(tradeBusy = false))
            }
        }
    }

    fun openChart() {
        // While a trade is open the chart always uses the "aries" strategy; otherwise the last
        // chosen strategy is kept.
        val strategy = if (!state.dashboard.noTrade) "aries" else state.chartStrategy
        state = state.copy(
            chartVisible = true,
            chartLoading = state.candles.isEmpty(),
            chartStrategy = strategy,
            chartIndicators = ChartIndicators(),
        )
        // Candles and markers load in parallel child coroutines, so a slow marker request doesn't
        // hold up the candles.
        viewModelScope.launch {
            launch { loadCandles() }
            launch { loadChartMarkers() }
        }
    }

    internal suspend fun loadChartMarkers() {
        // While disconnected the markers and any open detail or close confirmation are dropped.
        // The write happens only if one of them is still set.
        if (manualDisconnected) {
            if (state.chartMarkers.isNotEmpty() || state.markerDetail != null || state.confirmClosePosition) {
                state = state.copy(
                    chartMarkers = emptyList(),
                    markerDetail = null,
                    markerDetailLoading = false,
                    confirmClosePosition = false,
                    closeConfirmMessage = "",
                )
            }
            return
        }
        val response = api.getObject("/api/v1/chart/exec-markers?limit=300")
        val markers = mapChartMarkers(response)
        // Markers that arrive after the chart was closed are discarded.
        if (state.chartVisible) {
            state = state.copy(chartMarkers = markers)
        }
    }

    /**
     * The indicators are reset and the candles reloaded for the chosen strategy. The loading flag
     * shows only when there are no candles yet.
     */
    fun selectChartStrategy(backendKey: String) {
        state = state.copy(
            chartStrategy = backendKey,
            chartLoading = state.candles.isEmpty(),
            chartIndicators = ChartIndicators(),
        )
        viewModelScope.launch { loadCandles() }
    }

    /**
     * The candles are kept, so reopening the chart draws them straight away with no loading flag.
     */
    fun closeChart() {
        state = state.copy(chartVisible = false, markerDetail = null, markerDetailLoading = false)
    }

    /**
     * The old detail is cleared before loading so that it never shows under the newly tapped
     * marker. The server call goes through the imported extension alias.
     */
    fun loadMarkerDetail(marker: ChartMarker) {
        state = state.copy(markerDetail = null, markerDetailLoading = true)
        viewModelScope.launch { loadMarkerDetailFromServer(marker) }
    }

    fun clearMarkerDetail() {
        state = state.copy(markerDetail = null, markerDetailLoading = false)
    }

    /**
     * With no open trade the request is ignored. Otherwise the given text is held until
     * confirmClosePosition sends the close.
     */
    fun requestClosePosition(successText: String) {
        if (state.dashboard.noTrade) return
        state = state.copy(confirmClosePosition = true, closeConfirmMessage = successText)
    }

    fun cancelClosePosition() {
        state = state.copy(confirmClosePosition = false, closeConfirmMessage = "")
    }

    fun confirmClosePosition() {
        // A blank stored text falls back to the default close-order message.
        val message = state.closeConfirmMessage.ifBlank { "Tutup order dikirim" }
        state = state.copy(confirmClosePosition = false, closeConfirmMessage = "")
        tradeAction("/api/v1/trade/close", message)
    }

    /**
     * Reloads the candles and, if the strategy changed, the indicators. An empty candle reply
     * keeps the previous candles.
     */
    suspend fun loadCandles() {
        val chartStrategy = state.chartStrategy
        var chartCandles = state.candles
        // The "_" timestamp parameter keeps responses from being served from a cache.
        val candleResponse = api.getObject("/api/v1/candles?count=$CHART_HISTORY_REQUEST_COUNT&_=${System.currentTimeMillis()}")
        val loadedCandles = mapCandles(candleResponse)
        if (loadedCandles.isNotEmpty()) {
            chartCandles = loadedCandles
        }
        var chartIndicators = state.chartIndicators
        // Indicators are fetched only when the held set belongs to another strategy. A reply for a
        // different strategy is ignored, so the old set stays.
        if (state.chartIndicators.strategy != chartStrategy) {
            val indicatorResponse = api.getObject(
                "/api/v1/chart/indicators?strategy=$chartStrategy&count=$CHART_HISTORY_REQUEST_COUNT&_=${System.currentTimeMillis()}",
            )
            val loadedIndicators = mapChartIndicators(indicatorResponse)
            if (loadedIndicators.strategy == chartStrategy) {
                chartIndicators = loadedIndicators
            }
        }
        // When the chart was closed during the requests, nothing is written.
        if (!state.chartVisible) return
        state = state.copy(
            chartLoading = false,
            candles = chartCandles,
            chartIndicators = chartIndicators,
        )
    }

    /**
     * The previous detail is cleared and the requested key recorded before loading, so the UI can
     * tell which strategy the pending detail belongs to.
     */
    fun openStrategyDetail(backendKey: String) {
        state = state.copy(
            strategyDetail = null,
            strategyDetailFor = backendKey,
        )
        viewModelScope.launch {
            openStrategyDetailLoad(backendKey)
        }
    }

    fun closeStrategyDetail() {
        state = state.copy(
            strategyDetail = null,
            strategyDetailFor = null,
        )
    }

    /**
     * Sends the whole risk form. Each field that parseIdNumber can't read falls back to the
     * default beside it; for example, an empty max-trades field sends 50.
     */
    fun saveRisk(config: RiskConfig) {
        actionJob = viewModelScope.launch {
            fun number(value: String, fallback: Double): Double = parseIdNumber(value) ?: fallback
            // Integer fields truncate the parsed number, so a parsed 3.7 is sent as 3.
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
                put("filter_berita", config.newsFilter)
            }
            val response = api.postJsonResult("/api/v1/risk", body)
            val payload = response.body
            if (response.code !in 200..299 || payload == null) {
                showMessage("Gagal menyimpan Global Risk")
                return@launch
            }
            // The reply is mapped onto the submitted config, and the risk is then re-read. That
            // re-read is skipped if a risk poll is already running.
            state = state.copy(risk = mapRisk(payload, config))
            loadRiskOnly()
            showMessage("Global Risk disimpan")
        }
    }

    /**
     * Posts an empty reset request and maps the reply onto the current risk config. A non-2xx code
     * or missing body leaves the config unchanged.
     */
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

    /**
     * Updates state first, then saves the whole risk config, so every other risk field is re-sent
     * with its current value.
     */
    fun toggleNewsFilter(enabled: Boolean) {
        val updated = state.risk.copy(newsFilter = enabled, newsFilterEnabled = enabled)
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
            // The server's ai_enabled value wins over the requested one, and the engine metrics
            // are reloaded after the change.
            val actual = response.optBoolean("ai_enabled", enabled)
            state = state.copy(dashboard = state.dashboard.copy(aiEnabled = actual))
            api.getObject("/api/v1/engine/metrics")?.let {
                state = state.copy(engineMetrics = mapEngineMetrics(it))
            }
            showMessage(if (actual) "Mode Full AI aktif" else "Mode biasa (rule-based) aktif")
        }
    }

    // Polls the bot status continuously; strategies, ticker, risk and chart markers
    // refresh on their own intervals. A failure marks the data stale and backs off.
    private fun startPolling() {
        // Calls while the loop is active are ignored, so only one polling loop runs.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            var lastStrategyAt = 0L
            var lastTickerAt = 0L
            var lastRiskAt = 0L
            var lastMarkerAt = 0L
            while (isActive) {
                try {
                    // Polls every 1 s with no open trade and every 250 ms while a trade is open.
                    delay(if (state.dashboard.noTrade) 1_000L else 250L)
                    // This launches its own coroutine and isn't awaited; its guard flag keeps the
                    // 250 ms ticks from stacking status requests.
                    refreshStatusOnly()
                    markStaleIfOld()
                    loadBotStateOnly()
                    // Example intervals: strategies every 5 s, ticker every 4 s, risk every 10 s
                    // together with the current tab's data, and chart markers every 5 s. All
                    // last-run times start at 0, so the first iteration runs every one of them.
                    val now = System.currentTimeMillis()
                    if (now - lastStrategyAt >= 5_000L) {
                        lastStrategyAt = now
                        loadStrategiesOnly()
                    }
                    if (now - lastTickerAt >= 4_000L) {
                        lastTickerAt = now
                        loadTickerOnly()
                    }
                    if (now - lastRiskAt >= 10_000L) {
                        lastRiskAt = now
                        loadRiskOnly()
                        // The journal or evaluation tab refreshes through the journal cache, so it
                        // refetches only when the cache has aged past its TTL.
                        when (state.selectedTab) {
                            NavTab.JOURNAL, NavTab.EVALUATION -> loadJournalCached(state.journal.period, state.journal.periodLabel)
                            NavTab.STRATEGY -> loadStrategiesOnly()
                            else -> Unit
                        }
                    }
                    // While the chart is open the candles reload on every tick, 1 s or 250 ms
                    // apart.
                    if (state.chartVisible) {
                        loadCandles()
                        if (now - lastMarkerAt >= 5_000L) {
                            lastMarkerAt = now
                            loadChartMarkers()
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    markStaleIfOld()
                    delay(1_000L)
                }
            }
        }
    }

    /**
     * Clears the previous result and error and sets the running flag before the load starts.
     */
    fun runBacktest(config: BacktestConfig) {
        state = state.copy(backtestRunning = true, backtestResult = null, backtestError = null)

        viewModelScope.launch { runBacktestLoad(config) }
    }

    /**
     * Fetches status first. If the server is unreachable it marks the dashboard offline and stops.
     * Otherwise it applies the status, measures latency and starts loading every other section.
     */
    private fun refreshAll(showToast: Boolean) {
        // A refresh that is still running makes further calls return at once.
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            state = state.copy(refreshing = true, lastError = null)
            val status = api.getObject("/api/v1/status")
            // With no status, nothing else is loaded, and the toast appears only for a
            // user-triggered refresh.
            if (status == null) {
                state = state.copy(
                    dashboard = state.dashboard.copy(serverOnline = false, connectionLabel = "Offline"),
                    refreshing = false,
                    liveConnected = false,
                    lastError = "Server tidak dapat dihubungi"
                )
                markStaleIfOld()
                if (showToast) showMessage("Server tidak dapat dihubungi")
                return@launch
            }
            applyStatus(status)
            applyDailyEquityCurve()
            state = state.copy(
                refreshing = false,
                liveConnected = status.optBoolean("connected", false)
            )
            if (showToast) showMessage("Data diperbarui")
            // Latensi ke server untuk baris status.
            pollVersionOnce()
            // loadEverything returns as soon as its own coroutine is launched, so the refresh flag
            // has already been cleared while those loads are still running.
            loadEverything()
        }
    }

    /**
     * Refreshes the status and the equity history in the background. The guard flag is set before
     * launching, so a second call in the same tick returns, unless force is true.
     */
    internal fun refreshStatusOnly(force: Boolean = false) {
        if (statusPolling && !force) return
        statusPolling = true
        viewModelScope.launch {
            // The polling flag is released only once the whole poll has finished or failed.
            try {
                val status = api.getObject("/api/v1/status")
                // On failure the dashboard shows offline, but its other values are kept until
                // markStaleIfOld flags them.
                if (status == null) {
                    state = state.copy(
                        dashboard = state.dashboard.copy(serverOnline = false, connectionLabel = "Offline"),
                        liveConnected = false
                    )
                    markStaleIfOld()
                    return@launch
                }
                applyStatus(status)
                applyDailyEquityCurve()
                state = state.copy(
                    liveConnected = status.optBoolean("connected", false)
                )
            } finally {
                statusPolling = false
            }
        }
    }

    /**
     * Folds one status snapshot into state. It detects account changes, keeps the blank dashboard
     * after a manual disconnect, picks the candle countdown, guards against suspicious equity or
     * PnL readings, and then writes the dashboard, profile mode, overlay and broker error in one
     * update.
     */
    private fun applyStatus(status: JSONObject) {
        // The id comes from account_id, or else broker_account.account_id, trimmed.
        val receivedAccountId = status.optString("account_id", "").ifBlank {
            status.optJSONObject("broker_account")?.optString("account_id", "").orEmpty()
        }.trim()
        // A change needs both ids known and different. Example: last "111" and received "222" is a
        // change. When the last id is null, as after a disconnect, the received id is only
        // recorded.
        val accountChanged = receivedAccountId.isNotBlank() &&
            lastStatusAccountId != null &&
            lastStatusAccountId != receivedAccountId
        // A status without an account id keeps the last known id.
        if (receivedAccountId.isNotBlank()) lastStatusAccountId = receivedAccountId
        if (accountChanged) {
            clearTickerForAccountSwitch()
            resetCloseSign()
        }
        // After a manual disconnect, ignore status snapshots until a connected broker account is reported.
        if (manualDisconnected) {
            val serverHasBotEnabled = status.has("bot_enabled") && !status.isNull("bot_enabled")
            val serverBotEnabled = status.optBoolean("bot_enabled", false)
            // The power flag uses the server's bot_enabled when it is present and not null, and
            // otherwise keeps the current botRunning.
            val preferPowerOn = resolveManualDisconnectPower(
                serverHasBotEnabled,
                serverBotEnabled,
                state.dashboard.botRunning,
            )
            val connected = status.optBoolean("connected", false)
            val hasBrokerAccount = receivedAccountId.isNotBlank()
            // A connected status that names an account ends the disconnected mode, and the
            // snapshot then falls through to normal mapping.
            if (connected && hasBrokerAccount) {
                manualDisconnected = false
            } else {
                // The blank dashboard sets noTrade as the opposite of the power flag.
                val disconnectedDashboard = emptyDashboard().copy(noTrade = !preferPowerOn, botRunning = preferPowerOn)
                // State is written only when something actually differs, so repeated polls while
                // disconnected don't replace state with an equal value.
                if (state.dashboard != disconnectedDashboard ||
                    state.agentOverlay != null ||
                    state.broker != BrokerState() ||
                    state.liveConnected ||
                    state.powerOn != preferPowerOn
                ) {
                    state = state.copy(
                        dashboard = disconnectedDashboard,
                        broker = BrokerState(),
                        powerOn = preferPowerOn,
                        agentOverlay = null,
                        liveConnected = false,
                    )
                }
                return
            }
        }

        val baseDashboard = statusMapBase(accountChanged, state.dashboard)
        // -1 marks a missing value. The server countdown is used only when the key is present, not
        // null and at least 0.
        val serverCountdownRaw = status.optInt("candle_remaining_sec", -1)
        val serverRemainingSec = if (status.has("candle_remaining_sec") && !status.isNull("candle_remaining_sec") && serverCountdownRaw >= 0) {
            serverCountdownRaw
        } else {
            null
        }
        // This flag decides whether startCountdown decrements the stored value or recomputes it
        // from the device clock.
        serverCountdownSeen = serverRemainingSec != null
        val statusDashboard = mapStatus(status, baseDashboard)
        // The countdown is clamped to 0..300. Example: a server value of 412 becomes 300, and a
        // missing value uses the device clock.
        val remainingSec = chooseCandleRemainingSec(
            serverRemainingSec,
            deviceCandleRemainingSec(),
        ).coerceIn(0, 300)
        val dashboardWithCountdown = statusDashboard.copy(
            candleCountdown = formatCandleCountdown(remainingSec),
            candleRemainingSec = remainingSec,
        )
        val dashboardStale = status.optBoolean("stale", false)
        val dashboardLastUpdated = status.optString("last_updated", "").trim()

        // A disconnected status with equity exactly 0.0, while the previous equity was positive,
        // is treated as missing data. Example: previous 1520.4 with {connected:false, equity:0}
        // keeps 1520.4 and marks the data stale.
        val statusEquityMissing = !status.optBoolean("connected", false) &&
            status.has("equity") &&
            status.optDouble("equity", -1.0) == 0.0 &&
            baseDashboard.equity > 0.0
        val positionsJson = status.optJSONObject("positions")
        // Flags a floating PnL whose sign contradicts the price move. Example: a BUY with entry
        // 2000.00, bid 2000.10 and lot 0.5 gives 0.10 × 0.5 × 100 = 5.0, so a negative
        // floating_pnl counts as a mismatch. SELL uses ask. A missing entry, lot or price never
        // flags.
        val floatingPnlMismatch = if (positionsJson != null && !positionsJson.isNull("floating_pnl")) {
            val nSide = positionsJson.optString("side", "").uppercase(Locale.US)
            val nEntry = positionsJson.optDouble("entry", 0.0)
            val nLot = positionsJson.optDouble("lot", 0.0)
            val nFpnl = positionsJson.optDouble("floating_pnl", 0.0)
            val closePrice = when (nSide) { "BUY" -> status.optDouble("bid", 0.0); "SELL" -> status.optDouble("ask", 0.0); else -> 0.0 }
            if (nEntry > 0 && nLot > 0 && closePrice > 0) {
                val expected = (if (nSide == "BUY") closePrice - nEntry else nEntry - closePrice) * nLot * 100.0
                (expected >= 5.0 && nFpnl < 0.0) || (expected <= -5.0 && nFpnl > 0.0)
            } else false
        } else false

        // There are three outcomes: a suspected missing equity keeps the old dashboard and marks
        // it stale; a status with equity takes the new dashboard with its freshness fields set;
        // and a status without equity takes the new dashboard as mapped.
        val mappedWithEquity = when {
            statusEquityMissing -> state.dashboard.copy(
                serverOnline = dashboardWithCountdown.serverOnline,
                connectionLabel = dashboardWithCountdown.connectionLabel,
                isDataStale = true,
            )
            status.has("equity") -> {
                var d = dashboardWithCountdown
                // A status push IS a successful sync — but only update the
                // "last updated" clock when the status is actually fresh.
                // If the status reported stale, surface
                // that so the UI can show a disclaimer instead of
                // pretending we just heard from the bot.
                val statusIsGoodTick = !dashboardStale && !floatingPnlMismatch
                // The sync time advances only on a good tick. The label uses the server's
                // last_updated when the status is stale, the broker clock on a good tick, and
                // otherwise keeps the previous label.
                d = d.copy(
                    statusUpdatedAtMs = if (statusIsGoodTick) System.currentTimeMillis() else state.dashboard.statusUpdatedAtMs,
                    statusUpdatedLabel = if (dashboardStale && dashboardLastUpdated.isNotBlank()) {
                        "$dashboardLastUpdated ${brokerTzLabel(d.brokerUtcOffsetMin)}"
                    } else if (statusIsGoodTick) {
                        "${brokerClockLabel(offsetMin = d.brokerUtcOffsetMin)} ${brokerTzLabel(d.brokerUtcOffsetMin)}"
                    } else {
                        state.dashboard.statusUpdatedLabel
                    },
                    isDataStale = dashboardStale || floatingPnlMismatch,
                )
                d
            }
            else -> dashboardWithCountdown
        }
        val mapped = mappedWithEquity
        // Read before the write below, so the trade-closed check can compare the old and new
        // noTrade.
        val wasNoTrade = state.dashboard.noTrade
        // The sign is debounced only after every freshness decision, so stale or missing-PnL
        // snapshots keep the last accepted sign.
        val stabilizedMapped = stabilizeCloseSign(mapped)
        val brokerError = status.optNullableString("broker_error")
        val brokerErrorCode = status.optNullableStringOrNull("broker_error_code")
        // A blank error keeps only the reported code; otherwise the message is described and the code falls back to the described one.
        val (brokerErrorText, resolvedBrokerErrorCode) = if (brokerError.isBlank()) {
            null to brokerErrorCode
        } else {
            val (message, code) = BrokerErrors.describe(brokerError)
            message to (brokerErrorCode ?: code)
        }
        // On an account change the broker's account id follows the status; otherwise the broker
        // state is reused as is.
        val brokerForAccount = if (accountChanged) {
            state.broker.copy(
                accountId = receivedAccountId,
            )
        } else {
            state.broker
        }
        // Every strategy's active flag is set to the status bot flag here. loadBotStateOnly later
        // refines it per strategy. The mode prefers is_live and otherwise upper-cases mode, which
        // defaults to LIVE. The agent overlay keeps its old value when the status lacks one,
        // except after an account change.
        state = state.copy(
            powerOn = dashboardWithCountdown.botRunning,
            dashboard = stabilizedMapped,
            strategies = state.strategies.map {
                if (it.active != dashboardWithCountdown.botRunning) {
                    it.copy(active = dashboardWithCountdown.botRunning)
                } else {
                    it
                }
            },
            profile = state.profile.copy(
                mode = if (status.has("is_live") && !status.isNull("is_live")) {
                    if (status.optBoolean("is_live", false)) "LIVE" else "DEMO"
                } else {
                    status.optString("mode", "LIVE").uppercase(Locale.US)
                },
                accountType = if (status.has("is_live") && !status.isNull("is_live")) {
                    if (status.optBoolean("is_live", false)) "Live" else "Demo"
                } else {
                    status.optString("mode", "LIVE").lowercase(Locale.US).replaceFirstChar { ch -> ch.uppercase() }
                },
            ),
            liveConnected = status.optBoolean("connected", false),
            agentOverlay = mapAgentOverlay(status) ?: if (accountChanged) null else state.agentOverlay,
            broker = brokerForAccount.copy(
                error = brokerErrorText != null,
                brokerError = brokerErrorText,
                brokerErrorCode = resolvedBrokerErrorCode,
            ),
        )
        // A trade that just closed on the same account invalidates every cached journal and
        // reloads the current period, so the closed trade appears without waiting for the TTL.
        if (!wasNoTrade && stabilizedMapped.noTrade && !accountChanged) {
            journalCache.clear()
            loadJournalCached(state.journal.period, state.journal.periodLabel)
        }
    }

    // Starts all data loads at once, applies each result to the view state in a fixed order,
    // and then loads the evaluation extras.
    private suspend fun loadEverything() {
        // Launches every section fetch in parallel inside a child coroutine and returns without
        // waiting. The results are then applied one at a time.
        if (manualDisconnected) return

        viewModelScope.launch {
            // The generation is captured before fetching, so a ticker reply that lands after an
            // account switch is discarded.
            val expectedTickerGeneration = tickerGeneration
            val strategies = async { fetchStrategies() }
            val risk = async { fetchRisk() }
            val ticker = async { fetchTicker() }
            val news = async { fetchNews() }
            val journal = async { fetchJournal() }
            val funds = async { fetchFunds() }
            val evHour = async { fetchHourEvaluationFromState() }
            val evSession = async { fetchSessionEvaluationFromState() }
            val evDay = async { fetchDayEvaluationFromState() }
            val evTs = async { fetchTsauditEvaluationFromState() }

            // Results are awaited in this fixed order, so a slow strategies request also delays
            // applying the risk, ticker and later sections, even if those have already arrived.
            val strategiesData = strategies.await()
            strategiesData?.let {
                state = state.copy(strategies = mapStrategies(it, state.strategies))
            }

            val riskData = risk.await()
            riskData?.let { state = state.copy(risk = mapRisk(it, state.risk)) }

            val tickerData = ticker.await()
            tickerData?.let { applyTickerPayload(it, expectedTickerGeneration) }

            val newsData = news.await()
            newsData?.let {
                val newsList = mapNews(it)
                // The news reply also drives the risk's news-filter flags, so this can override a
                // risk value applied just above.
                val beginnerOn = newsFilterEnabled(it)
                state = state.copy(
                    risk = state.risk.copy(
                        newsFilter = beginnerOn,
                        newsFilterEnabled = beginnerOn,
                    ),
                    news = newsList,
                    dashboard = state.dashboard.copy(newsFilterOn = beginnerOn, newsCount = newsList.size),
                )
            }

            val journalData = journal.await()
            journalData?.let {
                // Checked again after the await because a disconnect may have happened while the
                // request was in flight.
                if (!manualDisconnected) {
                    state = state.copy(
                        journal = mapJournal(
                            it,
                            state.journal,
                            state.journal.period,
                            state.journal.periodLabel,
                            state.dashboard.currency,
                        ),
                    )
                    applyDailyEquityCurve()
                }
            }

            val fundsData = funds.await()
            fundsData?.let {
                if (!manualDisconnected) {
                    // Funds data is merged into the journal state.
                    state = state.copy(journal = mapFunds(it, state.journal))
                }
            }

            if (manualDisconnected) return@launch
            // The four tables are folded into a local copy and written once, then the lessons,
            // proposals, auto-learn and audit extras load.
            var evaluation = state.evaluation
            evHour.await()?.let { evaluation = mapEvaluationV1("hour", it, evaluation, state.evaluation.period, state.evaluation.periodLabel, state.dashboard.currency) }
            evSession.await()?.let { evaluation = mapEvaluationV1("session", it, evaluation, state.evaluation.period, state.evaluation.periodLabel, state.dashboard.currency) }
            evDay.await()?.let { evaluation = mapEvaluationV1("day", it, evaluation, state.evaluation.period, state.evaluation.periodLabel, state.dashboard.currency) }
            evTs.await()?.let { evaluation = mapEvaluationV1("tsaudit", it, evaluation, state.evaluation.period, state.evaluation.periodLabel, state.dashboard.currency) }
            state = state.copy(evaluation = evaluation)
            loadEvaluationExtras()
        }
    }

    /**
     * Fetches the four extras in parallel and applies each one. 200 with a body maps the data, 404
     * marks the feature loaded but unavailable, and any other result leaves that part unchanged.
     */
    private suspend fun loadEvaluationExtras() {
        // Skip the parallel requests while manually disconnected.
        if (manualDisconnected) return
        // coroutineScope waits for all four requests, and a failure in any of them cancels the
        // rest.
        val extras = coroutineScope {
            val lessons = async { fetchLessonsResult() }
            val proposals = async { fetchProposalsResult() }
            val autoLearn = async { fetchAutoLearnResult() }
            val audit = async { fetchAuditResult() }
            listOf(lessons.await(), proposals.await(), autoLearn.await(), audit.await())
        }
        val lessonsResult = extras[0]
        val proposalsResult = extras[1]
        val autoLearnResult = extras[2]
        val auditResult = extras[3]
        var evaluation = state.evaluation
        evaluation = when {
            lessonsResult.code == 200 && lessonsResult.body != null -> mapEvalLessons(lessonsResult.body, evaluation)
            lessonsResult.code == 404 -> evaluation.copy(lessonsLoaded = true, lessonsAvailable = false)
            else -> evaluation
        }
        evaluation = when {
            proposalsResult.code == 200 && proposalsResult.body != null -> mapEvalProposals(proposalsResult.body, evaluation)
            proposalsResult.code == 404 -> evaluation.copy(proposalsLoaded = true, proposalsAvailable = false)
            else -> evaluation
        }
        evaluation = when {
            autoLearnResult.code == 200 && autoLearnResult.body != null -> evaluation.copy(
                autoLearnEnabled = autoLearnResult.body.optBoolean("enabled", evaluation.autoLearnEnabled),
                autoLearnLoaded = true,
                autoLearnAvailable = true,
            )
            autoLearnResult.code == 404 -> evaluation.copy(autoLearnLoaded = true, autoLearnAvailable = false)
            else -> evaluation
        }
        evaluation = when {
            auditResult.code == 200 && auditResult.body != null -> mapEvalAudit(auditResult.body, evaluation)
            auditResult.code == 404 -> evaluation.copy(auditLoaded = true, auditAvailable = false)
            else -> evaluation
        }
        state = state.copy(evaluation = evaluation)
    }

    /**
     * Reloads only proposals and audit. Unlike loadEvaluationExtras, a 404 here changes nothing.
     */
    private suspend fun refreshProposalsAndAudit() {
        if (manualDisconnected) return
        val (proposalsResult, auditResult) = coroutineScope {
            val proposals = async { fetchProposalsResult() }
            val audit = async { fetchAuditResult() }
            proposals.await() to audit.await()
        }
        var evaluation = state.evaluation
        if (proposalsResult.code == 200 && proposalsResult.body != null) {
            evaluation = mapEvalProposals(proposalsResult.body, evaluation)
        }
        if (auditResult.code == 200 && auditResult.body != null) {
            evaluation = mapEvalAudit(auditResult.body, evaluation)
        }
        state = state.copy(evaluation = evaluation)
    }

    /** Setujui / tolak / batalkan satu usulan. */
    fun proposalAction(proposalId: String, action: String) {
        // An unknown proposal id, or another action still in flight, is ignored; actingProposalId
        // works as a one-at-a-time lock.
        if (state.evaluation.proposals.none { it.id == proposalId } ||
            state.evaluation.actingProposalId != null) return
        state = state.copy(evaluation = state.evaluation.copy(
            actingProposalId = proposalId,
            actionMessage = null,
        ))
        viewModelScope.launch {
            // The action name goes straight into the path, so apply, reject and any other action
            // each hit their own endpoint.
            val res = api.postJsonResult("/api/v1/evaluation/proposals/$proposalId/$action", JSONObject())
            // Transport/parse failure — JANGAN biarkan UI berputar selamanya tanpa pesan.
            if (res.code == 0 || res.body == null) {
                state = state.copy(evaluation = state.evaluation.copy(
                    actingProposalId = null,
                    actionMessage = "Gagal menghubungi server — status usulan tidak berubah.",
                    actionOk = false,
                ))
                return@launch
            }
            val body = res.body
            // A missing ok counts as a rejection here; detail, then reason, then the default text
            // explains it.
            if (!body.optBoolean("ok", false)) {
                // Tolak dari server — status TETAP, beritahu operator.
                val reason = body.optString("detail").ifBlank { body.optString("reason").ifBlank { "Ditolak server." } }
                state = state.copy(evaluation = state.evaluation.copy(
                    actingProposalId = null,
                    actionMessage = reason,
                    actionOk = false,
                ))
                return@launch
            }
            // The lists are refreshed before the lock is released, so the acted proposal's new
            // status is loaded when the success text appears.
            refreshProposalsAndAudit()
            state = state.copy(evaluation = state.evaluation.copy(
                actingProposalId = null,
                actionOk = true,
                actionMessage = when (action) {
                    "apply" -> "Usulan disetujui dan diterapkan."
                    "reject" -> "Usulan ditolak."
                    else -> "Perubahan dikembalikan seperti semula."
                },
            ))
        }
    }

    /** Toggle pembelajaran otomatis (apply proposal kuat) — server-authoritative. */
    fun setAutoLearn(enabled: Boolean) {
        // The toggle is applied optimistically and reverted to the previous value on a network
        // failure or rejection.
        val previous = state.evaluation.autoLearnEnabled
        state = state.copy(evaluation = state.evaluation.copy(
            autoLearnEnabled = enabled,
            actionMessage = null,
        ))
        viewModelScope.launch {
            val res = api.postJsonResult("/api/v1/evaluation/auto-learn", JSONObject().put("enabled", enabled))
            if (res.code == 0 || res.body == null) {
                // Gagal jaringan — KEMBALIKAN toggle ke status sebelumnya (server tidak berubah).
                state = state.copy(evaluation = state.evaluation.copy(
                    autoLearnEnabled = previous,
                    actionMessage = "Gagal menghubungi server — pembelajaran otomatis tetap ${if (previous) "ON" else "OFF"}.",
                    actionOk = false,
                ))
                return@launch
            }
            val body = res.body
            // Unlike proposalAction, a reply without ok counts as success here.
            if (!body.optBoolean("ok", true)) {
                val reason = body.optString("detail").ifBlank { body.optString("reason").ifBlank { "Ditolak server." } }
                state = state.copy(evaluation = state.evaluation.copy(
                    autoLearnEnabled = previous,
                    actionMessage = reason,
                    actionOk = false,
                ))
                return@launch
            }
            // The server's enabled value wins over the requested one.
            val on = body.optBoolean("enabled", enabled)
            state = state.copy(evaluation = state.evaluation.copy(
                autoLearnEnabled = on,
                actionOk = true,
                actionMessage = if (on) "Pembelajaran otomatis ON — usulan kuat diterapkan otomatis."
                else "Pembelajaran otomatis OFF — usulan kuat tidak diterapkan otomatis.",
            ))
        }
    }

    fun clearEvalActionMessage() {
        state = state.copy(evaluation = state.evaluation.copy(actionMessage = null))
    }

    // --- Refresh ---------------------------------------------------------
    internal suspend fun loadJournalAndEvaluation(period: String, label: String) {
        // Loads the journal and the evaluation for a period in parallel. Ordinary failures are
        // swallowed, and cancellation is passed on so that a newer period load can stop this one.
        if (manualDisconnected) return
        try {
            // Lakukan bersamaan.
            coroutineScope {
                val journalJob = async { loadJournal(period, label) }
                val evaluationJob = async { loadEvaluation(period, label) }
                journalJob.await()
                evaluationJob.await()
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // Kegagalan pemuatan diabaikan.
        }
    }

    // Jurnal + dana untuk satu periode; hasilnya juga disimpan di journalCache.
    internal suspend fun loadJournal(period: String, label: String) {
        // Without a journal reply nothing changes. The funds reply is optional and merged in only
        // when present.
        val journalRaw = fetchJournal(period) ?: return
        val fundsRaw = fetchFundsJournal(period)
        var journal = mapJournal(journalRaw, state.journal, period, label, state.dashboard.currency)
        fundsRaw?.let { journal = mapFunds(it, journal) }
        // The merged journal is cached with the current time, which starts its 60 s TTL.
        journalCache[period] = System.currentTimeMillis() to journal
        state = state.copy(journal = journal)
        applyDailyEquityCurve()
    }

    // Tabel evaluasi (jam, sesi, hari, TS audit) untuk satu periode, lalu lessons/usulan/audit.
    internal suspend fun loadEvaluation(period: String, label: String) {
        // The four evaluation tables are fetched in parallel and destructured in the order hour,
        // session, day, tsaudit.
        val (hour, session, day, ts) = coroutineScope {
            listOf(async { fetchHourEvaluation(period) }, async { fetchSessionEvaluation(period) },
                async { fetchDayEvaluation(period) }, async { fetchTsauditEvaluation(period) }).map { it.await() }
        }
        // Each available table is folded into the running evaluation; a null table leaves its part
        // as it was.
        var evaluation = state.evaluation
        val currency = state.dashboard.currency
        hour?.let { evaluation = mapEvaluationV1("hour", it, evaluation, period, label, currency) }
        session?.let { evaluation = mapEvaluationV1("session", it, evaluation, period, label, currency) }
        day?.let { evaluation = mapEvaluationV1("day", it, evaluation, period, label, currency) }
        ts?.let { evaluation = mapEvaluationV1("tsaudit", it, evaluation, period, label, currency) }
        state = state.copy(evaluation = evaluation)
        loadEvaluationExtras()
    }

    // --- Helpers ---------------------------------------------------------

    // Tambahkan equity terkini ke kurva bila berbeda dari titik terakhir; simpan 120 titik terakhir.
    private fun applyDailyEquityCurve() {
        // Only the dashboard history is updated; the journal curve itself stays untouched, so each
        // call rebuilds from that curve plus at most one live point. Example: curve [100.0, 101.5]
        // with equity 101.505 differs by 0.005, under 0.01, so nothing is appended, while equity
        // 102.0 would be appended.
        val curve = state.journal.equityCurve
        if (curve.isEmpty()) {
            return
        }
        val equity = state.dashboard.equity.toFloat()
        val syncedCurve = if (abs(curve.last() - equity) < 0.01f) {
            curve
        } else {
            curve + equity
        }
        state = state.copy(
            dashboard = state.dashboard.copy(
                equityHistory = syncedCurve.takeLast(120),
            ),
        )
    }

    // ── Granular polling helpers ──────────────────────────────────────────────
    // Each call loads only a focused subset of backend endpoints; a call made
    // while the same poll is still running returns immediately.

    /** Lightweight poll: only bot_enabled, trade_state (be/trailing), and per-strategy active. */
    private suspend fun loadBotStateOnly() {
        // The guard is released in finally, so a null reply or an exception doesn't block later
        // polls.
        if (botStatePolling) return
        botStatePolling = true
        try {
            val botRaw = api.getObject("/api/v1/bot/state") ?: return
            val tradeState = botRaw.optJSONObject("trade_state")
            val positions = botRaw.optJSONArray("positions")
            // Only the first position in the list is tracked, and its id selects its entry in
            // trade_state.
            val current = positions?.takeIf { it.length() > 0 }?.optJSONObject(0)
            val currentId = current?.optString("id")?.takeIf { it.isNotBlank() }
            val currentTradeState = if (currentId != null) tradeState?.optJSONObject(currentId) else null
            val backendBeActive = currentTradeState?.optBoolean("be", false) ?: false
            val trailingActive = currentTradeState?.optBoolean("trailing", false) ?: false
            val trailingTriggered = currentTradeState?.optBoolean("trailing_triggered", false) ?: false

            // ── Per-strategy active flags from bot state ──────────────────
            val strategiesArr = botRaw.optJSONArray("strategies")
            val enabledMap = mutableMapOf<String, Boolean>()
            if (strategiesArr != null) {
                for (i in 0 until strategiesArr.length()) {
                    val s = strategiesArr.optJSONObject(i) ?: continue
                    // A strategy listed without an enabled field counts as enabled.
                    enabledMap[s.optString("id")] = s.optBoolean("enabled", true)
                }
            }

            // The snapshot is read after the request, and nothing suspends between it and the
            // write, so no concurrent update is lost.
            val cur = state
            val botEnabled = botRaw.optBoolean("bot_enabled", cur.dashboard.botRunning)
            val dashWithBotState = cur.dashboard.copy(
                tradePositionId = currentId,
                beEnabled = backendBeActive,
                trailingEnabled = trailingActive,
                trailingTriggered = trailingTriggered,
            )
            // Propagate per-strategy active from bot state. Strategies not listed there fall back to bot_enabled.
            val updatedStrategies = cur.strategies.map { strategy ->
                val backendActive = enabledMap[strategy.backendKey] ?: botEnabled
                if (strategy.active != backendActive) strategy.copy(active = backendActive) else strategy
            }
            state = cur.copy(dashboard = dashWithBotState, strategies = updatedStrategies)
        } finally {
            botStatePolling = false
        }
    }

    /** Focused poll for strategies and engine metrics. */
    internal suspend fun loadStrategiesOnly() {
        // The status poll sets every strategy's active flag to the bot's running flag;
        // loadBotStateOnly later replaces it with the per-strategy value.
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
                state = cur.copy(strategies = updatedStrategies)
            }

            // Engine metrics endpoint
            val engineRaw = api.getObject("/api/v1/engine/metrics")
            if (engineRaw != null) {
                state = state.copy(engineMetrics = mapEngineMetrics(engineRaw))
            }
        } finally {
            strategiesPolling = false
        }
    }

    /** Focused poll for risk metrics. */
    internal suspend fun loadRiskOnly() {
        // The current risk config serves as the base for mapping, and a failed request leaves it
        // unchanged.
        if (riskPolling) return
        riskPolling = true
        try {
            val riskRaw = api.getObject("/api/v1/risk")
            if (riskRaw != null) {
                val cur = state
                state = cur.copy(risk = mapRisk(riskRaw, cur.risk))
            }
        } finally {
            riskPolling = false
        }
    }

    /**
     * Writes the ticker lists to the dashboard and posts notifications for new transactions.
     * Example: a fetch that captured generation 3, returning after a switch has moved the
     * generation to 4, is dropped.
     */
    private fun applyTickerPayload(json: JSONObject, fetchGeneration: Int) {
        // A negative generation is always applied; any other must be current.
        if (fetchGeneration >= 0 && fetchGeneration != tickerGeneration) return
        val dash = state.dashboard
        // Position snapshot used to refresh each open log line.
        val livePos = if (dash.noTrade) null
            else TickerLivePosition(
                dash.tradePositionId, dash.tradeSide,
                dash.entryPrice, dash.slPrice, dash.tpPrice,
            )
        // The currency and the operative flag from the dashboard shape how the mapped lines read.
        val (tickers, txs, processes) = mapTickerLog(json, dash.currency, dash.operative)
        val tickersL = refreshOpen(livePos, tickers)
        val txsL = refreshOpen(livePos, txs)
        // The newest line is taken as the last entry of the ticker list.
        val latest = tickersL.lastOrNull()
        // Before the baseline is set, or while an overwrite window is open, the new
        // values replace the stored ones.
        val overwriting = System.currentTimeMillis() < tickerOverwriteUntilMs || !tickerBaselineSet
        state = state.copy(
            dashboard = dash.copy(
                // Replace when overwriting, else the new value, else the prior value.
                // Lists keep the prior value when the new one is empty.
                logTime = if (overwriting) latest?.time.orEmpty()
                    else latest?.time ?: dash.logTime,
                logText = if (overwriting) latest?.text.orEmpty()
                    else latest?.text ?: dash.logText,
                logEntries = if (overwriting) tickersL else tickersL.ifEmpty { dash.logEntries },
                tickerEvents = if (overwriting) tickersL else tickersL.ifEmpty { dash.tickerEvents },
                tickerTransactions = if (overwriting) txsL
                    else txsL.ifEmpty { dash.tickerTransactions },
                tickerProcesses = if (overwriting) processes else processes.ifEmpty { dash.tickerProcesses },
            ),
        )

        // The first payload after a reset only records the ids, so opening the app never notifies
        // transactions that already existed.
        if (!tickerBaselineSet) {
            // First payload: remember the current transactions without notifying them.
            val txIds = txsL.mapNotNull { it.id.ifBlank { null } }
            seenTransactionIds.addAll(txIds)
            prefs.markTxNotified(txIds)
            // Cap memory
            if (seenTransactionIds.size > 200) {
                val trim = seenTransactionIds.size - 200
                repeat(trim) { seenTransactionIds.remove(seenTransactionIds.first()) }
            }
            tickerBaselineSet = true
            return
        }

        // Only transactions with an id that were not seen or notified before are posted.
        val newTxs = txsL.filter { !it.id.isNullOrBlank() && it.id !in seenTransactionIds && !prefs.isTxNotified(it.id) }

        // Nothing new means nothing to post or mark.
        if (newTxs.isEmpty()) return
        // Without permission the new ids stay unmarked, so the next poll finds them again and
        // posts them once permission is granted.
        if (!TradeNotifier.hasPermission(appContext)) {
            // Show the permission-request dialog, only once per session.
            if (!notifPermissionAsked) {
                notifPermissionAsked = true
                state = state.copy(showNotifPermissionDialog = true)
            }
            return
        }
        // Each new transaction is posted; the ids are recorded in memory and in prefs only after
        // posting.
        for (ev in newTxs) {
            TradeNotifier.post(appContext, ev)
        }
        // Mark posted transactions after notifications are actually emitted.
        seenTransactionIds.addAll(newTxs.mapNotNull { it.id })
        prefs.markTxNotified(newTxs.mapNotNull { it.id })
    }

    /**
     * Re-renders the text of each open-event line against the live position
     * snapshot (see [refreshTickerOpenLine]); other lines are kept as they are.
     */
    private fun refreshOpen(
        livePos: TickerLivePosition?,
        logs: List<LogEntry>,
    ): List<LogEntry> = logs.map { entry ->
        if (entry.kind != "open") return@map entry
        // Open-event lines are re-rendered against the live position; when no trade is open,
        // livePos is null.
        entry.copy(text = refreshTickerOpenLine(entry.text, livePos))
    }

    /** Hides the notification permission dialog without requesting OS permission. */
    fun dismissNotifPermissionDialog() {
        state = state.copy(showNotifPermissionDialog = false)
    }

    /** User returned from the system permission dialog. */
    fun onNotifPermissionResult(granted: Boolean) {
        // The dialog is always closed. Only a grant resets the once-per-session flag.
        state = state.copy(showNotifPermissionDialog = false)
        if (granted) {
            // Pending transactions are posted on the next ticker poll once
            // permission is active.
            notifPermissionAsked = false
        }
    }

    /**
     * The generation is captured before the request, so an account switch during the fetch makes
     * applyTickerPayload drop the reply.
     */
    private suspend fun loadTickerOnly() {
        val generation = tickerGeneration
        val json = api.getObject("/api/v1/ticker") ?: return
        applyTickerPayload(json, generation)
    }

    // Device wall-clock countdown to the end of the current 5-minute candle.
    private fun deviceCandleRemainingSec(): Int {
        // Example: at 14:37:20 the elapsed time is (37 % 5) × 60 + 20 = 140, giving 160. The
        // result lies in 1..300, and 300 falls exactly on a 5-minute boundary.
        val now = java.util.Calendar.getInstance()
        val elapsed = (now.get(java.util.Calendar.MINUTE) % 5) * 60 + now.get(java.util.Calendar.SECOND)
        return 300 - elapsed
    }

    /**
     * Example: 160 gives "02:40". Locale.US keeps the digits ASCII.
     */
    private fun formatCandleCountdown(sec: Int): String {
        val m = sec / 60
        val s = sec % 60
        return String.format(Locale.US, "%02d:%02d", m, s)
    }

    private fun startCountdown() {
        // Tied to viewModelScope so the loop stops when the ViewModel is cleared.
        viewModelScope.launch {
            while (isActive) {
                delay(1_000L)
                val dash = state.dashboard
                // With a server value seen, the stored count drops by one each second and rolls
                // back to 300; the next status poll overwrites it again. Without one, the device
                // clock is recomputed.
                val remain = if (serverCountdownSeen) tickCandleRemainingSec(dash.candleRemainingSec) else deviceCandleRemainingSec()
                // The cooldown counts down once a second and stops at 0.
                val cooldown = (dash.cooldownRemainingSec - 1).coerceAtLeast(0)
                state = state.copy(
                    dashboard = dash.copy(
                        candleCountdown = formatCandleCountdown(remain),
                        candleRemainingSec = remain,
                        cooldownRemainingSec = cooldown,
                    )
                )
            }
        }
    }

    /**
     * The ViewModel scope itself is cancelled by the framework, so the jobs that aren't listed
     * here, such as the countdown, stop with it.
     */
    override fun onCleared() {
        super.onCleared()
        pollJob?.cancel()
        refreshJob?.cancel()
        actionJob?.cancel()
        selectJob?.cancel()
    }

    fun fetchServerAvatar() {
        // Intentionally does nothing.
    }

}
