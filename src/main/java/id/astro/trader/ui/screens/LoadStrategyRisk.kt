/*
 * Fetches the risk config, the strategy list and the news with one token, writing each result into
 * the Compose state passed in, in that order.
 */
package id.astro.trader.ui.screens

import androidx.compose.runtime.MutableState
import id.astro.trader.data.ApiClient
import id.astro.trader.data.NewsItem
import id.astro.trader.data.RiskConfig
import id.astro.trader.data.StrategyInfo

private suspend fun loadStrategyRisk(
    token: String,
    risk: MutableState<RiskConfig>,
    strategies: MutableState<List<StrategyInfo>>,
    filterBerita: MutableState<Boolean>,
    news: MutableState<List<NewsItem>>,
) {
    // Each request fails on its own; a failed one keeps the current state.
    try {
        // The calls run one after another, so a slow risk request delays the strategy and news
        // updates.
        risk.value = ApiClient.api.risk(token)
    } catch (e: Exception) {
    }
    try {
        strategies.value = ApiClient.api.strategies(token).strategies
    } catch (e: Exception) {
    }
    try {
        val n = ApiClient.api.news(token)
        // The flag and the list come from the same response, so they are updated together.
        filterBerita.value = n.filter_berita
        news.value = n.news
    } catch (e: Exception) {
    }
}
