/*
 * Requests the auto-learn evaluation endpoint through the view model's shared API client.
 */
package id.astro.trader

import id.astro.trader.data.AstroApi

internal suspend fun MainViewModel.fetchAutoLearnResult(): AstroApi.PostResult {
    return api.getObjectResult("/api/v1/evaluation/auto-learn")
}
