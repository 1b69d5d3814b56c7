package id.astro.trader

import org.json.JSONObject

/**
 * Shares state.journal.period with fetchFunds; both requests go through getJournalObject.
 */
internal suspend fun MainViewModel.fetchJournal(): JSONObject =
    api.getJournalObject("/api/v1/journal?period=${state.journal.period}")
