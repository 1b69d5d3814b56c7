package id.astro.trader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.trader.data.AstroApi
import id.astro.trader.data.ChartIndicators
import id.astro.trader.data.ChartMarker
import id.astro.trader.data.mapChartMarkers
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel : ViewModel() {
    private val api = AstroApi()
    private var manualDisconnected = false

    fun tradeAction(path: String, successText: String, enabled: Boolean? = null) {
        viewModelScope.launch {
            // The dashboard busy flag stays set for the whole request and is cleared on every exit path.
            state = state.copy(dashboard = state.dashboard.copy(tradeBusy = true))
            try {
                val body = JSONObject().put("position_id", state.dashboard.tradePositionId ?: JSONObject.NULL)
                // An explicit flag wins; otherwise break-even and trailing send the inverse of
                // their current state, and other paths send no flag.
                when {
                    enabled != null -> body.put("enabled", enabled)
                    path.endsWith("/trade/be") -> body.put("enabled", !state.dashboard.beEnabled)
                    path.endsWith("/trade/trailing") -> body.put("enabled", !state.dashboard.trailingEnabled)
                }
                val result = api.postJsonResult(path, body)
                // Code 0 or a missing body counts as unreachable; the early return still runs the
                // finally below.
                if (result.code == 0 || result.body == null) {
                    showMessage("Gagal menghubungi server")
                    return@launch
                }
                if (result.body.optBoolean("ok", false)) {
                    showMessage(successText)
                    loadBotStateOnly()
                } else {
                    showMessage(result.body.optString("detail", "Perintah gagal").ifBlank { "Perintah gagal" })
                }
            } finally {
                state = state.copy(dashboard = state.dashboard.copy(tradeBusy = false))
            }
        }
    }

    fun openChart() {
        // While trading is active the chart always shows "aries"; only in no-trade mode is the
        // previously chosen strategy kept.
        val strategy = if (!state.dashboard.noTrade) "aries" else state.chartStrategy
        state = state.copy(
            chartVisible = true,
            chartLoading = state.candles.isEmpty(),
            chartStrategy = strategy,
            indicators = ChartIndicators(),
        )
        viewModelScope.launch {
            // Candles and markers load concurrently.
            launch { loadCandles() }
            launch { loadChartMarkers() }
        }
    }

    private suspend fun loadChartMarkers() {
        // When manually disconnected, markers, detail and the close confirmation are cleared, but
        // state is written only if something is set.
        if (manualDisconnected) {
            if (state.chartMarkers.isNotEmpty() || state.markerDetail != null || state.confirmClosePosition) {
                state = state.copy(
                    chartMarkers = emptyList(),
                    markerDetail = null,
                    loadingMarkerDetail = false,
                    confirmClosePosition = false,
                    closeConfirmMessage = "",
                )
            }
            return
        }
        val response = api.getObject("/api/v1/chart/exec-markers?limit=300")
        val markers = mapChartMarkers(response)
        // Markers arriving after the chart was closed are dropped.
        if (state.chartVisible) {
            state = state.copy(chartMarkers = markers)
        }
    }

    fun selectChartStrategy(backendKey: String) {
        state = state.copy(
            chartStrategy = backendKey,
            chartLoading = state.candles.isEmpty(),
            indicators = ChartIndicators(),
        )
        viewModelScope.launch { loadCandles() }
    }

    fun closeChart() {
        state = state.copy(chartVisible = false, markerDetail = null, loadingMarkerDetail = false)
    }

    fun loadMarkerDetail(marker: ChartMarker) {
        state = state.copy(markerDetail = null, loadingMarkerDetail = true)
        viewModelScope.launch {
            // Per-trade detail is fetched only on the 1m timeframe while some ticket is still open
            // (not fallback-skipped, no result PnL); otherwise the tapped marker is shown as is.
            val useTradeLookup = state.chartTimeframe.equals("1m", ignoreCase = true) &&
                state.dashboard.tradeTickets.any { !it.fallbackSkipped && it.resultPnl == null }
            // Both a failed request and an unparseable payload fall back to the tapped marker, so
            // loading always ends with a detail.
            val detail = runCatching {
                if (useTradeLookup) {
                    val symbol = state.chartSymbol.ifBlank { state.dashboard.pair.ifBlank { "XAUUSD" } }
                    val payload = api.getMarkerTradeDetail(
                        kind = marker.kind,
                        markerTime = marker.time,
                        character = marker.character,
                        symbol = symbol,
                        entryTf = state.dashboard.entryTf.ifBlank { "1m" },
                        biasTf = state.dashboard.biasTf.ifBlank { "5m" },
                        strategy = state.chartStrategy,
                    )
                    runCatching {
                        // A zero PnL and a non-positive ticket id are treated as absent;
                        // entry_price fills both price and entryPrice.
                        JSONObject(payload).let { obj ->
                            ChartMarker(
                                time = 0L,
                                title = marker.title,
                                kind = marker.kind.ifBlank { obj.optString("kind", "equity") },
                                price = obj.optDouble("entry_price", 0.0),
                                character = obj.optString("character", ""),
                                ticketId = obj.optInt("ticket_id", 0).takeIf { it > 0 },
                                lot = obj.optDouble("lot", 0.0),
                                direction = obj.optString("direction", ""),
                                entryPrice = obj.optDouble("entry_price", 0.0),
                                slPrice = obj.optDouble("sl_price", 0.0),
                                tp1Price = obj.optDouble("tp1_price", 0.0),
                                plUsd = obj.optDouble("pl_usd", 0.0).takeIf { it != 0.0 },
                                openedAtCopenhagen = obj.optString("opened_at_copenhagen").takeIf { it.isNotBlank() },
                                closedAtCopenhagen = obj.optString("closed_at_copenhagen").takeIf { it.isNotBlank() },
                                strategy = obj.optString("strategy", state.chartStrategy),
                            )
                        }
                    }.getOrDefault(marker)
                } else {
                    marker
                }
            }.getOrElse { marker }
            state = state.copy(markerDetail = detail, loadingMarkerDetail = false)
        }
    }

    fun clearMarkerDetail() {
        state = state.copy(markerDetail = null, loadingMarkerDetail = false)
    }

    fun requestClosePosition(successText: String) {
        // Close is not offered in no-trade mode.
        if (state.dashboard.noTrade) return
        state = state.copy(confirmClosePosition = true, closeConfirmMessage = successText)
    }

    fun cancelClosePosition() {
        state = state.copy(confirmClosePosition = false, closeConfirmMessage = "")
    }

    fun confirmClosePosition() {
        // The message is read before the reset below blanks it; an empty one gets the default
        // text.
        val message = state.closeConfirmMessage.ifBlank { "Tutup order dikirim" }
        state = state.copy(confirmClosePosition = false, closeConfirmMessage = "")
        tradeAction("/api/v1/trade/close", message)
    }

}
