/*
 * Runs a backtest and loads a chart marker's detail. Each sets a loading flag on state right away,
 * then launches a coroutine in viewModelScope that replaces state with the outcome. runBacktest
 * hands the config to the repository; on success it stores the result and shows the backtest panel
 * instead of the experiment one. loadMarkerDetail calls the API only on the 1m chart, and then
 * only while a ticket is pending. Any failure leaves the clicked marker itself as the detail.
 */
package id.astro.trader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.trader.data.AstroApi
import id.astro.trader.data.BacktestConfig
import id.astro.trader.data.ChartMarker
import kotlinx.coroutines.launch
import org.json.JSONObject

// Members of MainViewModel from another version of the app, kept out of the build: the backtest
// through BotRepository and the marker detail through AstroApi.getMarkerTradeDetail. This
// version runs them through runBacktestLoad and the marker-detail extension (LoadMarkerDetail.kt).
class MainViewModel(
    private val repository: BotRepository = BotRepository(),
) : ViewModel() {
    internal val api = AstroApi()

    fun runBacktest(config: BacktestConfig) {
        // The old result and status are cleared before launch, so a previous run's outcome is
        // never shown while this one runs.
        state = state.copy(backtestRunning = true, backtestResult = null, backtestStatus = null)

        viewModelScope.launch {
            runCatching { repository.runBacktest(config) }
                .onSuccess {
                    state = state.copy(
                        backtestRunning = false,
                        backtestResult = BacktestResult(it.request, it.result, it.candleSource),
                        backtestStatus = "Backtest complete",
                        backtestKind = "comprehensive",
                        showBacktest = true,
                        showExperiment = false,
                    )
                }
                .onFailure {
                    // The failure goes to handleBadToken before state changes. The status falls
                    // back to a fixed text when the exception has no message.
                    handleBadToken(it, "api", this@MainViewModel)
                    state = state.copy(
                        backtestRunning = false,
                        backtestStatus = it.message ?: "Backtest failed",
                    )
                }
        }
    }

    fun loadMarkerDetail(marker: ChartMarker) {
        state = state.copy(markerDetail = null, loadingMarkerDetail = true)
        viewModelScope.launch {
            // This is read inside the coroutine, so state is taken as it stands when the coroutine
            // runs. "1M" counts as 1m. A ticket counts when resultPnl is null and fallbackSkipped
            // is false.
            val useTradeLookup = state.chartTimeframe.equals("1m", ignoreCase = true) &&
                state.dashboard.tradeTickets.any { !it.fallbackSkipped && it.resultPnl == null }
            val detail = runCatching {
                if (useTradeLookup) {
                    // Uses chartSymbol, then the dashboard pair, then XAUUSD when both are blank.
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
                    // If the payload is not a JSON object, this inner runCatching returns the
                    // original marker; the outer getOrElse does the same for a failed request.
                    // price and entryPrice both read entry_price. A ticket id of 0, a pl_usd of
                    // 0.0 and blank times all become null.
                    runCatching {
                        JSONObject(payload).let { obj ->
                            ChartMarker(
                                time = marker.time,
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
            // The loading flag is cleared on every path, because both failures fall back to the
            // marker.
            state = state.copy(markerDetail = detail, loadingMarkerDetail = false)
        }
    }
}
