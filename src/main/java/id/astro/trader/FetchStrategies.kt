/*
 * Requests the strategies endpoint through api.getObject, yielding a nullable JSONObject.
 */
package id.astro.trader

import org.json.JSONObject

suspend fun MainViewModel.fetchStrategies(): JSONObject? = api.getObject("/api/v1/strategies")
