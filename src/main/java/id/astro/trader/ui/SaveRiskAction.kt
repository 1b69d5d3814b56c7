/*
 * Returns a callback that forwards each RiskConfig it receives to saveRisk.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel
import id.astro.trader.data.RiskConfig

fun saveRiskAction(vm: MainViewModel): (RiskConfig) -> Unit =
    vm::saveRisk
