/*
 * Returns a callback that passes its single string argument to selectChartStrategy.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun selectChartStrategyAction(vm: MainViewModel): (String) -> Unit =
    vm::selectChartStrategy
