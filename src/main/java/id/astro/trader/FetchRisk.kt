/*
 * Requests the risk endpoint through api.getObject, yielding a nullable JSONObject.
 */
package id.astro.trader

import org.json.JSONObject

suspend fun MainViewModel.fetchRisk(): JSONObject? = api.getObject("/api/v1/risk")
