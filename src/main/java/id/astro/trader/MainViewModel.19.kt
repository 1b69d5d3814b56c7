package id.astro.trader

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import id.astro.trader.data.AppPrefs
import id.astro.trader.data.AppUiState
import id.astro.trader.data.AstroApi
import id.astro.trader.data.DashboardState
import id.astro.trader.data.LogEntry
import id.astro.trader.data.TickerLivePosition1058
import id.astro.trader.data.TradeNotifier
import id.astro.trader.data.mapTickerLog
import id.astro.trader.data.refreshTickerOpenLine1058
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel(context: Context) : ViewModel() {

    /**
     * The application context is kept instead of the passed one, so the ViewModel does not hold on
     * to an Activity.
     */
    private val appContext: Context = context.applicationContext
    private val prefs = AppPrefs(context)
    private val api = AstroApi(prefs) {
        preferTelegramOnly = true
        logout()
    }
    private var pollJob: Job? = null
    private var refreshJob: Job? = null
    private var actionJob: Job? = null

    // Restore notify-once state from the previous session so relaunching the
    // app doesn't re-emit already-seen events.
    private val seenTransactionIds: LinkedHashSet<String> = prefs.loadTxNotified()
    /**
     * If ids survive from a previous session, the baseline counts as set, so the first payload
     * after relaunch notifies any transactions not in the saved ids.
     */
    private var tickerBaselineSet = seenTransactionIds.isNotEmpty()
    private var notifPermissionAsked = false
    // When true, the server supplies the candle countdown; otherwise the device
    // clock is used.
    private var serverCountdownSeen = false

    // A ticker-only fetch whose generation doesn't match the current one is
    // dropped when its payload arrives.
    private var tickerGeneration = 0

    // While later than now, the ticker log values replace the stored ones
    // instead of falling back to them when empty.
    private var tickerOverwriteUntilMs = 0L
    private var selectJob: Job? = null

    private fun applyTickerPayload(json: JSONObject, fetchGeneration: Int) {
        // A negative generation is always applied; any other must be current.
        if (fetchGeneration >= 0 && fetchGeneration != tickerGeneration) return
        val dash = state.dashboard
        // Position snapshot used to refresh each open log line.
        val livePos = if (dash.noTrade) null
            else TickerLivePosition1058(
                dash.tradePositionId, dash.tradeSide,
                dash.entryPrice, dash.slPrice, dash.tpPrice,
            )
        val (tickers, txs, sum) = mapTickerLog(json, dash.currency, dash.operative)
        val tickersL = refreshOpen(livePos, tickers)
        val txsL = refreshOpen(livePos, txs)
        // The last ticker entry supplies logTime and logText.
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
                tickerProcesses = if (overwriting) sum else sum.ifEmpty { dash.tickerProcesses },
            ),
        )

        if (!tickerBaselineSet) {
            // First payload: remember the current transactions without notifying them.
            val txIds = txsL.mapNotNull { it.id.ifBlank { null } }
            seenTransactionIds.addAll(txIds)
            prefs.markTxNotified(txIds)
            // Cap memory
            if (seenTransactionIds.size > 200) {
                val trim = seenTransactionIds.size - 200
                // LinkedHashSet keeps insertion order, so first() is the oldest id. With 230 ids,
                // 30 are removed and the 200 most recent remain.
                repeat(trim) { seenTransactionIds.remove(seenTransactionIds.first()) }
            }
            tickerBaselineSet = true
            return
        }

        // Only transactions with an id that were not seen or notified before are posted.
        val newTxs = txsL.filter { !it.id.isNullOrBlank() && it.id !in seenTransactionIds && !prefs.isTxNotified(it.id) }

        if (newTxs.isEmpty()) return
        // Returning before the ids are marked leaves these transactions unseen, so a later payload
        // offers them again once permission is granted.
        if (!TradeNotifier.hasPermission(appContext)) {
            // Show the permission-request dialog, only once per session.
            if (!notifPermissionAsked) {
                notifPermissionAsked = true
                state = state.copy(showNotifPermissionDialog = true)
            }
            return
        }
        for (ev in newTxs) {
            TradeNotifier.post(appContext, ev)
        }
        // Mark posted transactions after notifications are actually emitted.
        seenTransactionIds.addAll(newTxs.mapNotNull { it.id })
        prefs.markTxNotified(newTxs.mapNotNull { it.id })
    }

    /**
     * Re-renders the text of each open-event line against the live position
     * snapshot (see [refreshTickerOpenLine1058]); other lines are kept as they are.
     */
    private fun refreshOpen(
        livePos: TickerLivePosition1058?,
        logs: List<LogEntry>,
    ): List<LogEntry> = logs.map { entry ->
        if (entry.kind != "open") return@map entry
        entry.copy(text = refreshTickerOpenLine1058(entry.text, livePos))
    }

    /** Hides the notification permission dialog without requesting OS permission. */
    fun dismissNotifPermissionDialog() {
        state = state.copy(showNotifPermissionDialog = false)
    }

    /** User returned from the system permission dialog. */
    fun onNotifPermissionResult(granted: Boolean) {
        state = state.copy(showNotifPermissionDialog = false)
        if (granted) {
            // Pending transactions are posted on the next ticker poll once
            // permission is active.
            notifPermissionAsked = false
        }
    }

    private suspend fun loadTickerOnly() {
        // The generation is read before the suspending request, so a newer generation set while
        // the request is in flight makes applyTickerPayload drop this result.
        val generation = tickerGeneration
        val json = api.getObject("/api/v1/ticker") ?: return
        applyTickerPayload(json, generation)
    }

    // Device wall-clock countdown to the end of the current 5-minute candle.
    private fun deviceCandleRemainingSec(): Int {
        val now = java.util.Calendar.getInstance()
        // Seconds already spent in the current 5-minute block. At 12:37:20 this is (37 % 5) * 60 +
        // 20 = 140.
        val elapsed = (now.get(java.util.Calendar.MINUTE) % 5) * 60 + now.get(java.util.Calendar.SECOND)
        // Ranges from 1 to 300. The example above gives 160, shown as "02:40". On a block boundary
        // it gives 300, shown as "05:00".
        return 300 - elapsed
    }

    private fun formatCandleCountdown(sec: Int): String {
        val m = sec / 60
        val s = sec % 60
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d", m, s)
    }

    private fun startCountdown() {
        // Tied to viewModelScope so the loop stops when the ViewModel is cleared.
        viewModelScope.launch {
            while (isActive) {
                delay(1_000L)
                val dash = state.dashboard
                val remain = if (serverCountdownSeen) tickCandleRemainingSec1058(dash.candleRemainingSec) else deviceCandleRemainingSec()
                // Counts down one second per tick and stops at zero instead of going negative.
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

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // modelClass is not inspected. This factory always builds a MainViewModel, and
                    // the cast is unchecked.
                    return MainViewModel(context) as T
                }
            }
        }
    }
}
