package id.astro.trader

/**
 * Passes period and label unchanged to loadJournalOnly, adding no other work.
 */
suspend fun MainViewModel.loadJournalStep(period: String, label: String) = loadJournal(period, label)
