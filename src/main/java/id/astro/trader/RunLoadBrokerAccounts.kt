package id.astro.trader

/**
 * A suspending wrapper that only delegates to loadBrokerAccounts.
 */
internal suspend fun MainViewModel.runLoadBrokerAccounts() {
    loadBrokerAccounts()
}
