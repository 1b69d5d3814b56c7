/*
 * Fetches the journal through getJournalObject, either for state.journal.period or for a period
 * given as an argument.
 */
package id.astro.trader

import org.json.JSONObject

internal suspend fun MainViewModel.fetchJournal(): JSONObject? =
    api.getJournalObject("/api/v1/journal?period=${state.journal.period}")

/**
 * This public overload takes its period from the argument instead of state.journal.
 */
suspend fun MainViewModel.fetchJournal(period: String): JSONObject? =
    api.getJournalObject("/api/v1/journal?period=$period")
