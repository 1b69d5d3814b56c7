/*
 * Requests the tsaudit evaluation tab, reading the period from state.evaluation when called.
 */
package id.astro.trader

import org.json.JSONObject

internal suspend fun MainViewModel.fetchTsauditEvaluationFromState(): JSONObject? =
    api.getObject("/api/v1/evaluation?tab=tsaudit&period=${state.evaluation.period}")
