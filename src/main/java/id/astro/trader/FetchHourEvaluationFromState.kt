/*
 * Requests the hour evaluation tab, reading the period from state.evaluation when called.
 */
package id.astro.trader

import org.json.JSONObject

internal suspend fun MainViewModel.fetchHourEvaluationFromState(): JSONObject? =
    api.getObject("/api/v1/evaluation?tab=hour&period=${state.evaluation.period}")
