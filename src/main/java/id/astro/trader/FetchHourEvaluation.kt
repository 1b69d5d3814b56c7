/*
 * Requests the hour evaluation tab for a period the caller passes in.
 */
package id.astro.trader

import org.json.JSONObject

internal suspend fun MainViewModel.fetchHourEvaluation(period: String): JSONObject? =
    api.getObject("/api/v1/evaluation?tab=hour&period=$period")
