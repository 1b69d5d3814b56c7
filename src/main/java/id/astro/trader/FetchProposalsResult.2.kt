package id.astro.trader

import id.astro.trader.data.AstroApi

/** Fetches the evaluation proposals and returns the raw result, so the
 *  caller can tell a failed request from an empty list. */
internal suspend fun MainViewModel.fetchProposalsResult(): AstroApi.PostResult =
    api.getObjectResult("/api/v1/evaluation/proposals")
