/*
 * Fetches news from a fixed endpoint that takes no query parameters.
 */
package id.astro.trader

import org.json.JSONObject

internal suspend fun MainViewModel.fetchNews(): JSONObject? =
    api.getObject("/api/v1/news")
