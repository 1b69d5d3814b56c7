/*
 * Requests the ticker endpoint through api.getObject, yielding a nullable JSONObject.
 */
package id.astro.trader

import org.json.JSONObject

suspend fun MainViewModel.fetchTicker(): JSONObject? = api.getObject("/api/v1/ticker")
