/*
 * Loads journal funds for the period currently held in state.journal.
 */
package id.astro.trader

import org.json.JSONObject

internal suspend fun MainViewModel.fetchFunds(): JSONObject? =
    api.getJournalObject("/api/v1/journal/funds?period=${state.journal.period}")
