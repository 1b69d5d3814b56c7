/*
 * Returns a callback that passes its Boolean argument straight to toggleNewsFilter.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun toggleNewsFilterAction(vm: MainViewModel): (Boolean) -> Unit =
    vm::toggleNewsFilter
