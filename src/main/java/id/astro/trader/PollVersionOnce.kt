package id.astro.trader

/**
 * Asks the server for its version and stores it in the dashboard when one came back.
 */
internal suspend fun MainViewModel.pollVersionOnce() {
    // A null reply leaves state untouched; a version already shown stays.
    val v = api.pingVersion() ?: return
    val s = state
    val base = s.dashboard
    state =
        s.copy(
            dashboard = base.copy(latencyMs = v),
        )
}
