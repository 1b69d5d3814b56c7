package id.astro.trader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.trader.data.mapEvaluationV1
import id.astro.trader.data.mapFunds
import id.astro.trader.data.mapJournal
import id.astro.trader.data.mapNews
import id.astro.trader.data.mapRisk
import id.astro.trader.data.mapStrategies
import id.astro.trader.data.newsFilterEnabled
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    private var tickerGeneration: Int = 0
    private var manualDisconnected: Boolean = false

    // Starts all data loads at once, applies each result to the view state in a fixed order,
    // and then loads the evaluation extras.
    private suspend fun loadEverything() {
        // This check runs only once; launch returns at once, so the function does not wait for the
        // loads.
        if (manualDisconnected) return

        viewModelScope.launch {
            // Captured before any await, so the ticker payload is checked against the generation
            // current at launch, not when loading finishes.
            val expectedTickerGeneration = tickerGeneration
            val strategies = async { loadStrategies() }
            val risk = async { loadRisk() }
            val ticker = async { loadTicker() }
            val news = async { loadNews() }
            val journal = async { loadJournal() }
            val funds = async { loadFunds() }
            val evHour = async { loadEvHour() }
            val evSession = async { loadEvSession() }
            val evDay = async { loadEvDay() }
            val evTs = async { loadEvTs() }

            // A null result leaves that part of the state unchanged.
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
                val beginnerOn = newsFilterEnabled(it)
                // The beginner flag is written to both the beginner and advanced filters.
                state = state.copy(
                    risk = state.risk.copy(
                        newsFilterBeginner = beginnerOn,
                        newsFilterAdvanced = beginnerOn,
                    ),
                    news = newsList,
                    dashboard = state.dashboard.copy(newsFilterOn = beginnerOn, newsCount = newsList.size),
                )
            }

            val journalData = journal.await()
            journalData?.let {
                // Re-checked after each await because a disconnect may happen while the loads are
                // running.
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

            // The evaluation loads have already run, but their results are dropped after a
            // disconnect.
            if (manualDisconnected) return@launch
            // Uses a local accumulator so all four results are merged in turn and saved in one
            // state update. Period and label still come from the saved state.
            var evaluation = state.evaluation
            evHour.await()?.let { evaluation = mapEvaluationV1("hour", it, evaluation, state.evaluation.period, state.evaluation.periodLabel, state.dashboard.currency) }
            evSession.await()?.let { evaluation = mapEvaluationV1("session", it, evaluation, state.evaluation.period, state.evaluation.periodLabel, state.dashboard.currency) }
            evDay.await()?.let { evaluation = mapEvaluationV1("day", it, evaluation, state.evaluation.period, state.evaluation.periodLabel, state.dashboard.currency) }
            evTs.await()?.let { evaluation = mapEvaluationV1("tsaudit", it, evaluation, state.evaluation.period, state.evaluation.periodLabel, state.dashboard.currency) }
            state = state.copy(evaluation = evaluation)
            loadEvaluationExtras()
        }
    }

}
