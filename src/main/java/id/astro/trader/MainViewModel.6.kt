package id.astro.trader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.trader.data.AppPrefs
import id.astro.trader.data.AstroApi
import id.astro.trader.data.BrokerErrors
import id.astro.trader.data.BrokerState
import id.astro.trader.data.DashboardState
import id.astro.trader.data.JournalState
import id.astro.trader.data.NavTab
import id.astro.trader.data.brokerZone
import id.astro.trader.data.optNullableString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel : ViewModel() {

    private val prefs: AppPrefs
    private val api: AstroApi
    private var pollJob: Job? = null

    private val staleAfterMs: Long

    // Ticker state: track transaction IDs already seen / notified
    private var tickerBaselineSet = false
    private val seenTransactionIds = LinkedHashSet<String>()

    // Set once the user disconnects the broker; stale marking is skipped while set.
    private var manualDisconnected = false

    // Whether the server's candle countdown has arrived yet; reset on disconnect.
    private var serverCountdownSeen = false

    private var journalLoadJob: Job? = null
    private var journalLoadPeriod: String? = null

    private val journalCache = mutableMapOf<String, Pair<Long, JournalState>>()

    // Bumped on every account switch.
    private var tickerGeneration = 0
    // Set to one minute past the last account switch.
    private var tickerOverwriteUntilMs = 0L

    // Account id of the last status fetch; cleared on disconnect.
    private var lastStatusAccountId: String? = null

    /**
     * Handles the result of the cTrader OAuth deep link. On success the broker is
     * reloaded and the account list is polled until a new account shows up; on
     * error a message is shown.
     */
    fun onOAuthDeepLink(status: String) {
        if (!state.loggedIn) return
        // Lowercasing with Locale.US keeps "success" and "error" matching on devices with locales
        // such as Turkish.
        when (status.lowercase(Locale.US)) {
            "success" -> {
                viewModelScope.launch {
                    selectTab(NavTab.SETTINGS)
                    // Ask the UI to open the broker dialog.
                    setState(state.copy(openBrokerDialog = true))
                    // Get a snapshot of the previous account ids
                    // vs current state.broker.accounts.
                    val prevIds = state.broker.accounts.map { it.accountId }.toSet()
                    loadBroker()
                    // Poll the account list up to 5 times, 2s apart, until a new account appears.
                    var attempt = 1
                    var tokenReady = false
                    // The first check runs 2s after loadBroker(), and attempts 1 through 5 give at
                    // most about 10s of waiting before the loop gives up.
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
                    // The warning appears only when no account exists at all. If older accounts
                    // are still listed but no new one arrived, the wait ends silently.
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
        setState(state.copy(openBrokerDialog = false))
    }

    /**
     * Disconnects the broker on the server. [onResult] gets `true` once the server
     * confirmed the disconnect and `false` otherwise.
     */
    fun disconnectBroker(onResult: (ok: Boolean) -> Unit) {
        if (state.broker.disconnecting) return
        viewModelScope.launch {
            // Mark the disconnect as in flight so it can't be started twice.
            setState(state.copy(broker = state.broker.copy(disconnecting = true)))
            val result = api.postJsonResult("/api/v1/broker/disconnect", JSONObject())
            // Success needs both a 2xx code and `"ok": true` in the body. A 2xx reply without that
            // flag still counts as a failure.
            if (result.code !in 200..299 || result.body?.optBoolean("ok", false) != true) {
                // A detail of "Not Found" is discarded, so that case falls through to the HTTP
                // status message.
                val detail = result.body?.optNullableString("detail").orEmpty()
                    .ifBlank { result.body?.optNullableString("error").orEmpty() }
                    .takeIf { it.isNotBlank() && !it.equals("Not Found", ignoreCase = true) }
                // Prefer the server's error text, otherwise describe the HTTP result.
                val humanized = when {
                    detail != null -> BrokerErrors.describe(detail).first
                    // A code of 0 means no HTTP response was received.
                    result.code == 0 -> "Tidak dapat menghubungi server. Periksa koneksi lalu coba lagi."
                    else -> "Gagal memutuskan broker (server menjawab ${result.code})."
                }
                // The in-flight flag is cleared here only on failure. On success the whole
                // BrokerState is replaced below.
                setState(state.copy(broker = state.broker.copy(disconnecting = false)))
                showMessage(humanized)
                onResult(false)
                return@launch
            }
            // This runs before the big state reset because it bumps tickerGeneration and opens the
            // one-minute overwrite window for the next account.
            clearTickerForAccountSwitch()

            // The period and its label are read before the state is replaced so the journal keeps
            // the user's selected period.
            val currentPeriod = state.journal.period
            val currentPeriodLabel = state.journal.periodLabel
            lastStatusAccountId = null
            resetCloseSign()
            // While this is set, markStaleIfOld() never flags the emptied dashboard as stale.
            manualDisconnected = true
            serverCountdownSeen = false
            // Cancelling the pending journal load stops a load started for the old account from
            // still running after the reset.
            journalLoadJob?.cancel()
            journalLoadPeriod = null

            // The cached journal entries belong to the old account, so they must not be served
            // afterwards.
            journalCache.clear()
            // Drop everything that belonged to the disconnected account, keeping the journal period.
            setState(state.copy(
                dashboard = emptyDashboard(),
                journal = JournalState(
                    period = currentPeriod,
                    periodLabel = currentPeriodLabel,
                ),
                evaluation = resetForDisconnect(state.evaluation, currentPeriod, currentPeriodLabel),
                profile = state.profile.copy(
                    hasBroker = false,
                ),
                openPositions = emptyList(),
                botConfigSummary = null,
                paymentMethods = emptyList(),
                ticker = "",
                liveTicker = false,
                gateGuardActive = false,
                subEnabled = false,
                demoNonLive = false,

                broker = BrokerState(),
            ))
            showMessage("Broker berhasil diputuskan.")
            onResult(true)
            // These refreshes start only after onResult(true), so the caller learns of the
            // disconnect before the new status arrives.
            refreshStatusOnly(true)
            loadBrokerStatus()
            loadBrokerAccounts()
        }
    }

    /** Clears the pending cTrader authorization URL. */
    fun clearCtraderAuthUrl() {
        setState(state.copy(ctraderAuthUrl = null))
    }

    /** Current WIB wall-clock, e.g. "14:35" (24h, HH:mm). */
    private fun wibClockLabel(nowMs: Long = System.currentTimeMillis()): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        val fmt = SimpleDateFormat("HH:mm", Locale.US)
        // Asia/Jakarta is a fixed UTC+7 zone with no daylight saving. For example, 07:35 UTC shows
        // as "14:35".
        fmt.timeZone = TimeZone.getTimeZone("Asia/Jakarta")
        return fmt.format(Date(nowMs))
    }

    /** Current broker wall-clock (24h, HH:mm) for the given UTC offset in minutes. */
    private fun brokerClockLabel(
        nowMs: Long = System.currentTimeMillis(),
        offsetMin: Int = state.dashboard.brokerUtcOffsetMin,
    ): String {
        val fmt = SimpleDateFormat("HH:mm", Locale.US)
        fmt.timeZone = brokerZone(offsetMin)
        return fmt.format(Date(nowMs))
    }

    /**
     * A blank dashboard that only shows the local WIB clock and the device-side
     * candle countdown.
     */
    private fun emptyDashboard(): DashboardState {
        val remainingSec = deviceCandleRemainingSec()
        return DashboardState(
            timezoneLabel = wibClockLabel() + " WIB",
            candleCountdown = formatCandleCountdown(remainingSec),
            candleRemainingSec = remainingSec,
        )
    }

    /**
     * Marks the dashboard stale when the last status update is older than
     * [staleAfterMs]. Does nothing after a manual disconnect.
     */
    private fun markStaleIfOld() {
        if (manualDisconnected) return
        val db = state.dashboard
        // With no status timestamp yet, the dashboard is never marked stale.
        if (db.statusUpdatedAtMs <= 0) return
        // This only switches from fresh to stale. For example, with staleAfterMs = 30_000 and an
        // update at 10:00:00, the flag turns on at the first check after 10:00:30.
        if (!db.isDataStale && System.currentTimeMillis() - db.statusUpdatedAtMs > staleAfterMs) {
            setState(state.copy(dashboard = db.copy(isDataStale = true)))
        }
    }

    /**
     * Resets the transaction ticker when the broker account changes, so the new
     * account starts from a fresh baseline.
     */
    private fun clearTickerForAccountSwitch() {
        seenTransactionIds.clear()
        tickerBaselineSet = false
        tickerGeneration++
        tickerOverwriteUntilMs = System.currentTimeMillis() + 60_000
        prefs.clearTxNotified()
        setState(state.copy(dashboard = state.dashboard.copy(
            tickerText = "",
            tickerHeadline = "",
            tickerItems = emptyList(),
            recentTransactions = emptyList(),
            closedTrades = emptyList(),
            notifications = emptyList(),
        )))
    }

    private fun ensurePolling() {
        // This keeps a second polling loop from starting while one is still active.
        if (pollJob?.isActive == true) return
        startPolling()
    }
}
