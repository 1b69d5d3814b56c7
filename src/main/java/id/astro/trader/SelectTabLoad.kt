package id.astro.trader

import id.astro.trader.data.NavTab

/** Loads the data [tab] needs when it is selected. [previousTab] decides
 *  whether the journal period is kept or reset to today. */
internal suspend fun MainViewModel.selectTabLoad(tab: NavTab, previousTab: NavTab) {
    when (tab) {
        NavTab.DASHBOARD -> refreshStatusOnly()
        // Both tabs share one journal period.
        NavTab.JOURNAL, NavTab.EVALUATION -> {
            // Reset to today only when arriving from another tab while a
            // different period is selected.
            if (previousTab == tab
                || state.journal.period == "today"
            ) {
                loadJournalCached(state.journal.period, state.journal.periodLabel)
            } else {
                // Arriving from another tab with a non-today period reverts to today.
                resetPeriodToToday()
            }
        }
        NavTab.STRATEGY -> {
            loadStrategiesOnly()
            loadRiskOnly()
        }
        NavTab.SETTINGS -> loadProfile()
    }
}
