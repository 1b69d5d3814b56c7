package id.astro.trader

import java.net.URLEncoder
import org.json.JSONObject

/** Loads the strategy detail for [backendKey]. The response is dropped when
 *  `strategyDetailFor` no longer points at [backendKey]. */
internal suspend fun MainViewModel.openStrategyDetailLoad(backendKey: String) {
    val encoded = URLEncoder.encode(backendKey, "UTF-8")
    val obj = api.getObject("/api/v1/strategy/detail?name=$encoded")
    // A different strategy may have been opened meanwhile; this late response must not overwrite
    // it.
    if (state.strategyDetailFor == backendKey) {
        // A null response still clears the loading state, as an empty object.
        state = state.copy(strategyDetail = obj ?: JSONObject())
    }
}
