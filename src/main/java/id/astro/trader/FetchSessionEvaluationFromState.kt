/*
 * Requests the session evaluation tab, reading the period from state.evaluation when called.
 */
package id.astro.trader

import org.json.JSONObject

internal suspend fun MainViewModel.fetchSessionEvaluationFromState(): JSONObject? =
    api.getObject("/api/v1/evaluation?tab=session&period=${state.evaluation.period}")
