package id.astro.trader

/**
 * Passes period and label unchanged to loadEvaluation, adding no other work.
 */
suspend fun MainViewModel.loadEvaluationStep(period: String, label: String) = loadEvaluation(period, label)
