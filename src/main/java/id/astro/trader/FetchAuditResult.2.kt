package id.astro.trader

import id.astro.trader.data.AstroApi

/** Fetches the evaluation audit and returns the raw result, so the caller
 *  can tell a failed request from an empty chain. */
internal suspend fun MainViewModel.fetchAuditResult(): AstroApi.PostResult =
    api.getObjectResult("/api/v1/evaluation/audit")
