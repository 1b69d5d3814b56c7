package id.astro.trader

/**
 * A suspending wrapper that only delegates to loadBrokerStatus.
 */
internal suspend fun MainViewModel.runLoadBrokerStatus() {
    loadBrokerStatus()
}
