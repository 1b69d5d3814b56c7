package id.astro.trader

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import id.astro.trader.data.AstroApi
import id.astro.trader.data.EvaluationState
import id.astro.trader.data.JournalState
import id.astro.trader.data.mapNews
import id.astro.trader.data.newsFilterEnabled
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    companion object {
        fun factory(context: Context): ViewModelProvider.Factory = ViewModelFactory(context)
    }

    private val api: AstroApi

    private var manualDisconnected = false
    private var messageJob: Job? = null
    private var journalLoadJob: Job? = null
    private val journalCache: MutableMap<String, Pair<Long, JournalState>>
    private var journalLoadPeriod: String? = null
    private val journalCacheTtlMs: Long

    fun refreshNewsOnly() {
        viewModelScope.launch {
            try {
                // A null payload leaves the current news state unchanged.
                val payload = api.getObject("/api/v1/news") ?: return@launch
                val events = mapNews(payload)
                val filterEnabled = newsFilterEnabled(payload)
                state = state.copy(
                    dashboard = state.dashboard.copy(
                        newsFilterEnabled = filterEnabled,
                        upcomingNewsCount = events.size
                    ),
                    newsEvents = events
                )
            } catch (_: Throwable) {
                // on failure the previous news data is kept
            }
        }
    }

    fun showMessage(text: String) {
        // Cancelling the previous timer keeps it from clearing the new message early; each message
        // shows for 3.2 s.
        messageJob?.cancel()
        state = state.copy(actionMessage = text)
        messageJob = viewModelScope.launch {
            delay(3_200)
            state = state.copy(actionMessage = null)
        }
    }

    fun clearMessage() { state = state.copy(actionMessage = null) }

    private fun applyJournalCache(period: String): Boolean {
        val (savedAt, cached) = journalCache[period] ?: return false
        // An entry older than journalCacheTtlMs counts as a miss but stays in the map.
        if (System.currentTimeMillis() - savedAt > journalCacheTtlMs) return false
        state = state.copy(journal = cached)
        return true
    }

    private fun loadJournalCached(period: String, label: String) {
        if (manualDisconnected) return
        if (applyJournalCache(period)) {
            journalLoadJob?.cancel()
            // Cleared so a later request for this period is not skipped by the in-flight check
            // below; only the evaluation is refetched here.
            journalLoadPeriod = null
            journalLoadJob = viewModelScope.launch { loadEvaluationOnly(period, label) }
            return
        }
        // A repeat request for the period already loading is ignored; a request for any other
        // period cancels the running load.
        if (journalLoadJob?.isActive == true && journalLoadPeriod == period) return
        journalLoadJob?.cancel()
        journalLoadPeriod = period
        journalLoadJob = viewModelScope.launch { loadJournalAndEvaluation(period, label) }
    }

    /**
     * Only the currency stats and their paging are cleared; lessons, proposals, auto-learn and
     * audit data carry over.
     */
    private fun EvaluationState.resetForPeriod(period: String, label: String): EvaluationState = EvaluationState(
        period = period,
        periodLabel = label,
        currency = currency,
        currencyStats = emptyList(),
        currencyTotal = 0,
        currencyLimit = 0,
        currencyOffset = 0,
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

    internal fun resetPeriodToToday() {
        // While manually disconnected nothing is fetched; journal and evaluation are emptied and
        // set to today.
        if (manualDisconnected) {
            state = state.copy(journal = JournalState(period = "today", periodLabel = "Hari Ini"), evaluation = state.evaluation.resetForDisconnect("today", "Hari Ini"))
            return
        }
        // Uses the cached entry whatever its age, unlike applyJournalCache, but then always
        // reloads both journal and evaluation for today.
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

}
