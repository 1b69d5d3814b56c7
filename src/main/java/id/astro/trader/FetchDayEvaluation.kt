/*
 * Requests the day tab of the evaluation endpoint for a period the caller passes in.
 */
package id.astro.trader

import org.json.JSONObject

internal suspend fun MainViewModel.fetchDayEvaluation(period: String): JSONObject? {
    return api.getObject("/api/v1/evaluation?tab=day&period=$period")
}
