/*
 * Returns a callback that forwards each BacktestConfig it receives to runBacktest.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel
import id.astro.trader.data.BacktestConfig

fun runBacktestAction(vm: MainViewModel): (BacktestConfig) -> Unit =
    vm::runBacktest
