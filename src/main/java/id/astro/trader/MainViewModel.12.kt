package id.astro.trader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.trader.data.BacktestConfig
import id.astro.trader.data.NavTab
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(
    private val repository: BotRepository = BotRepository(),
) : ViewModel() {
    private var pollJob: Job? = null

    // Polls the bot status continuously; strategies, ticker, risk and chart markers
    // refresh on their own intervals. A failure marks the data stale and backs off.
    private fun startPolling() {
        // Guard against a second call starting a parallel polling loop while one is still running.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            // Starting these timestamps at zero makes the first pass load every interval-gated
            // item at once.
            var lastStrategyAt = 0L
            var lastTickerAt = 0L
            var lastRiskAt = 0L
            var lastMarkerAt = 0L
            while (isActive) {
                try {
                    // Polls every 1 s when noTrade is set, otherwise every 250 ms.
                    delay(if (state.dashboard.noTrade) 1_000L else 250L)
                    refreshStatusOnly()
                    markStaleIfOld()
                    loadBotStateOnly()
                    val now = System.currentTimeMillis()
                    if (now - lastStrategyAt >= 5_000L) {
                        lastStrategyAt = now
                        loadStrategiesOnly()
                        // Launched in viewModelScope rather than inside this loop, so a slow cycle
                        // doesn't hold up polling, and cancelling pollJob doesn't stop it.
                        viewModelScope.launch { pipelinePollCycle() }
                    }
                    if (now - lastTickerAt >= 4_000L) {
                        lastTickerAt = now
                        loadTickerOnly()
                    }
                    if (now - lastRiskAt >= 10_000L) {
                        lastRiskAt = now
                        loadRiskOnly()
                        when (state.selectedTab) {
                            NavTab.JOURNAL, NavTab.EVALUATION -> loadJournalCached(state.journal.period, state.journal.periodLabel)
                            NavTab.STRATEGY -> loadStrategiesOnly()
                            else -> Unit
                        }
                    }
                    // Candles reload on every pass while the chart is shown; markers only every 5
                    // s.
                    if (state.chartVisible) {
                        loadCandles()
                        if (now - lastMarkerAt >= 5_000L) {
                            lastMarkerAt = now
                            loadChartMarkers()
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancellation ends the loop instead of being handled as a failed
                    // poll.
                    throw e
                } catch (_: Exception) {
                    markStaleIfOld()
                    delay(1_000L)
                }
            }
        }
    }

    fun runBacktest(config: BacktestConfig) {
        // Clears the previous result and status before the request so an old result isn't shown
        // during the run.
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
                    handleBadToken(it, "api", this@MainViewModel)
                    state = state.copy(
                        backtestRunning = false,
                        backtestStatus = it.message ?: "Backtest failed",
                    )
                }
        }
    }

}
