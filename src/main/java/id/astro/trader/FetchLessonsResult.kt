/*
 * Requests the lessons evaluation with period fixed to all, via the shared client.
 */
package id.astro.trader

import id.astro.trader.data.AstroApi

internal suspend fun MainViewModel.fetchLessonsResult(): AstroApi.PostResult {
    return api.getObjectResult("/api/v1/evaluation/lessons?period=all")
}
