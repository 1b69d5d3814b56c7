/*
 * Requests the tsaudit evaluation tab for a period the caller passes in.
 */
package id.astro.trader

import org.json.JSONObject

internal suspend fun MainViewModel.fetchTsauditEvaluation(period: String): JSONObject? =
    api.getObject("/api/v1/evaluation?tab=tsaudit&period=$period")
