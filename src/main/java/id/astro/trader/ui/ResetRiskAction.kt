/*
 * Returns a no-argument callback that calls resetRisk on the captured view model.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun resetRiskAction(vm: MainViewModel): () -> Unit =
    vm::resetRisk
