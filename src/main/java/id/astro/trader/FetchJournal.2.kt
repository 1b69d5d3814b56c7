package id.astro.trader

import org.json.JSONObject

/**
 * Uses getJournalObject, as the funds journal does; period is inserted unencoded.
 */
suspend fun MainViewModel.fetchJournal(period: String): JSONObject =
    api.getJournalObject("/api/v1/journal?period=$period")
