/*
 * Returns a no-argument callback that calls closeChart on the captured view model.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun closeChartAction(vm: MainViewModel): () -> Unit =
    vm::closeChart
