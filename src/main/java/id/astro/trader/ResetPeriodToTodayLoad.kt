package id.astro.trader

import id.astro.trader.data.JournalState

/** Reverts the journal period selector to "today": reloads journal and
 *  evaluation when [cached] is older than the cache TTL, otherwise only the
 *  evaluation. */
internal suspend fun MainViewModel.resetPeriodToTodayLoad(cached: Pair<Long, JournalState>) {
    // Cache age comes from cached.first; an age exactly at the TTL still counts as fresh.
    if (System.currentTimeMillis() - cached.first > journalCacheTtlMs) {
        loadJournalAndEvaluation("today", "Hari Ini")
    } else {
        loadEvaluation("today", "Hari Ini")
    }
}
