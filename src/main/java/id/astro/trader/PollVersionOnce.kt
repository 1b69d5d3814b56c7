package id.astro.trader

/**
 * Pings the server's version endpoint and stores the round-trip time in the dashboard when it answered.
 */
internal suspend fun MainViewModel.pollVersionOnce() {
    // A null reply leaves state untouched; the latency already shown stays.
    val latencyMs = api.pingVersion() ?: return
    state = state.copy(dashboard = state.dashboard.copy(latencyMs = latencyMs))
}
