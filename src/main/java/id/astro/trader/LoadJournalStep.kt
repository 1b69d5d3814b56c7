package id.astro.trader

/**
 * Passes period and label unchanged to loadJournal, adding no other work.
 */
suspend fun MainViewModel.loadJournalStep(period: String, label: String) = loadJournal(period, label)
