package id.astro.trader

import androidx.lifecycle.ViewModel
import id.astro.trader.data.BrokerErrors
import id.astro.trader.data.BrokerState
import id.astro.trader.data.JournalState
import id.astro.trader.data.brokerTzLabel
import id.astro.trader.data.mapAgentOverlay
import id.astro.trader.data.mapStatus
import id.astro.trader.data.optNullableString
import id.astro.trader.data.optNullableStringOrNull
import java.util.Locale
import org.json.JSONObject

class MainViewModel : ViewModel() {
    private var serverCountdownSeen: Boolean = false
    private var lastStatusAccountId: String? = null
    private var manualDisconnected = false
    private val journalCache = mutableMapOf<String, Pair<Long, JournalState>>()

    private fun applyStatus(status: JSONObject) {
        // A blank top-level account_id falls back to broker_account.account_id.
        val receivedAccountId = status.optString("account_id", "").ifBlank {
            status.optJSONObject("broker_account")?.optString("account_id", "").orEmpty()
        }.trim()
        // The first reported id only records the account. A switch needs a different id after an
        // earlier non-blank one.
        val accountChanged = receivedAccountId.isNotBlank() &&
            lastStatusAccountId != null &&
            lastStatusAccountId != receivedAccountId
        if (receivedAccountId.isNotBlank()) lastStatusAccountId = receivedAccountId
        if (accountChanged) {
            clearTickerForAccountSwitch()
            resetCloseSign()
        }
        // After a manual disconnect, ignore status snapshots until a connected broker account is reported.
        if (manualDisconnected) {
            // Only a present, non-null bot_enabled counts as marked, so a missing key does not
            // read as false.
            val faMarked = status.has("bot_enabled") && !status.isNull("bot_enabled")
            val botOnFromFa = status.optBoolean("bot_enabled", false)
            val preferPowerOn = resolveManualDisconnectPower1058(
                faMarked,
                botOnFromFa,
                state.dashboard.botRunning,
            )
            val connected = status.optBoolean("connected", false)
            val hasBrokerAccount = receivedAccountId.isNotBlank()
            if (connected && hasBrokerAccount) {
                manualDisconnected = false
            } else {
                val disconnectedDashboard = emptyDashboard().copy(noTrade = !preferPowerOn, botRunning = preferPowerOn)
                // State is reassigned only when some field differs from the disconnected snapshot,
                // so repeated snapshots change nothing.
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
                // No mapping, countdown or journal work runs while manually disconnected.
                return
            }
        }

        val baseDashboard = statusMapBase1058(accountChanged, state.dashboard)
        val serverCountdownRaw = status.optInt("candle_remaining_sec", -1)
        // A missing, null or negative server countdown becomes null, leaving the choice to the
        // device clock.
        val serverRemainingSec = if (status.has("candle_remaining_sec") && !status.isNull("candle_remaining_sec") && serverCountdownRaw >= 0) {
            serverCountdownRaw
        } else {
            null
        }
        // This is reset on every status, so one status without a countdown clears it.
        serverCountdownSeen = serverRemainingSec != null
        val statusDashboard = mapStatus(status, baseDashboard)
        val remainingSec = chooseCandleRemainingSec1058(
            serverRemainingSec,
            deviceCandleRemainingSec(),
        ).coerceIn(0, 300)
        val dashboardWithCountdown = statusDashboard.copy(
            candleClock = formatCandleCountdown(remainingSec),
            candleRemainingSec = remainingSec,
        )
        val dashboardStale = status.optBoolean("stale", false)
        val dashboardLastUpdated = status.optString("last_updated", "").trim()

        // A zero equity while disconnected, after a positive one, keeps the previous dashboard and
        // marks it stale instead of showing zero.
        val statusEquityMissing = !status.optBoolean("connected", false) &&
            status.has("equity") &&
            status.optDouble("equity", -1.0) == 0.0 &&
            baseDashboard.equity > 0.0
        val notifState = status.optJSONObject("positions")
        val floatingNotifMismatch = if (notifState != null && !notifState.isNull("floating_pnl")) {
            val nSide = notifState.optString("side", "").uppercase(Locale.US)
            val nEntry = notifState.optDouble("entry", 0.0)
            val nLot = notifState.optDouble("lot", 0.0)
            val nFpnl = notifState.optDouble("floating_pnl", 0.0)
            val closePrice = when (nSide) { "BUY" -> status.optDouble("bid", 0.0); "SELL" -> status.optDouble("ask", 0.0); else -> 0.0 }
            if (nEntry > 0 && nLot > 0 && closePrice > 0) {
                // Expected P&L is the price move times lot times 100. For example, a BUY at entry
                // 2000 with bid 2001 and lot 0.1 gives 10. A reported floating_pnl with the
                // opposite sign, beyond ±5, counts as a mismatch.
                val expected = (if (nSide == "BUY") closePrice - nEntry else nEntry - closePrice) * nLot * 100.0
                (expected >= 5.0 && nFpnl < 0.0) || (expected <= -5.0 && nFpnl > 0.0)
            } else false
        } else false

        val mappedWithEquity = when {
            statusEquityMissing -> state.dashboard.copy(
                serverOnline = dashboardWithCountdown.serverOnline,
                connectionLabel = dashboardWithCountdown.connectionLabel,
                stale = true,
            )
            status.has("equity") -> {
                var d = dashboardWithCountdown
                // A status push IS a successful sync — but only update the
                // "last updated" clock when the status is actually fresh.
                // If the status reported stale, surface
                // that so the UI can show a disclaimer instead of
                // pretending we just heard from the bot.
                val statusIsGoodTick = !dashboardStale && !floatingNotifMismatch
                // A mismatched or stale tick keeps the previous update time rather than stamping
                // now.
                d = d.copy(
                    statusUpdatedAtMs = if (statusIsGoodTick) System.currentTimeMillis() else state.dashboard.statusUpdatedAtMs,
                    statusUpdatedLabel = if (dashboardStale && dashboardLastUpdated.isNotBlank()) {
                        "$dashboardLastUpdated ${brokerTzLabel(d.brokerUtcOffsetMin)}"
                    } else if (statusIsGoodTick) {
                        "${brokerClockLabel(offsetMin = d.brokerUtcOffsetMin)} ${brokerTzLabel(d.brokerUtcOffsetMin)}"
                    } else {
                        state.dashboard.statusUpdatedLabel
                    },
                    stale = dashboardStale || floatingNotifMismatch,
                )
                d
            }
            else -> dashboardWithCountdown
        }
        val mapped = mappedWithEquity
        val wasNoTrade = state.dashboard.noTrade
        val stabilizedMapped = stabilizeCloseSign(mapped)
        val brokerError = optNullableString(status, "broker_error")
        val brokerErrorCode = optNullableStringOrNull(status, "broker_error_code")
        // A blank error keeps only the reported code; otherwise the message is described and the code falls back to the described one.
        val (brokerErrorText, brokerErrorDetail) = if (brokerError.isBlank()) {
            null to brokerErrorCode
        } else {
            val (message, code) = BrokerErrors.describe(brokerError)
            message to (brokerErrorCode ?: code)
        }
        val brokerForAccount = if (accountChanged) {
            state.broker.copy(
                accountId = receivedAccountId,
                linkedAccountId = receivedAccountId,
            )
        } else {
            state.broker
        }
        // Power and every strategy's active flag follow botRunning from this status, not the
        // stabilized dashboard.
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
                modeLabel = if (status.has("is_live") && !status.isNull("is_live")) {
                    if (status.optBoolean("is_live", false)) "Live" else "Demo"
                } else {
                    status.optString("mode", "LIVE").lowercase(Locale.US).replaceFirstChar { ch -> ch.uppercase() }
                },
            ),
            liveConnecting = false,
            liveConnected = status.optBoolean("connected", false),
            agentOverlay = mapAgentOverlay(status) ?: if (accountChanged) null else state.agentOverlay,
            broker = brokerForAccount.copy(
                hasError = brokerErrorText != null,
                error = brokerErrorText,
                errorCode = brokerErrorDetail,
            ),
        )
        // The journal cache is cleared and reloaded only when trading newly stops on the same
        // account.
        if (!wasNoTrade && stabilizedMapped.noTrade && !accountChanged) {
            journalCache.clear()
            loadJournalCached(state.journal.period, state.journal.periodLabel)
        }
    }

}
