package id.astro.trader

/**
 * Passes period and label unchanged to loadEvaluationOnly, adding no other work.
 */
suspend fun MainViewModel.loadEvaluationStep(period: String, label: String) = loadEvaluation(period, label)
