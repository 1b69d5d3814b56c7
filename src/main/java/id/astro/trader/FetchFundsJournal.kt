/*
 * Fetches the funds journal for a period as a nullable JSONObject via getJournalObject.
 */
package id.astro.trader

import org.json.JSONObject

suspend fun MainViewModel.fetchFundsJournal(period: String): JSONObject? =
    api.getJournalObject("/api/v1/journal/funds?period=$period")
