/*
 * Fetches the day-tab evaluation for the period currently held in state.
 */
package id.astro.trader

import org.json.JSONObject

internal suspend fun MainViewModel.fetchDayEvaluationFromState(): JSONObject? =
    api.getObject("/api/v1/evaluation?tab=day&period=${state.evaluation.period}")
