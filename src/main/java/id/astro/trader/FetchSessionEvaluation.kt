/*
 * Requests the session evaluation tab for a period the caller passes in.
 */
package id.astro.trader

import org.json.JSONObject

internal suspend fun MainViewModel.fetchSessionEvaluation(period: String): JSONObject? =
    api.getObject("/api/v1/evaluation?tab=session&period=$period")
