/*
 * Returns a callback that passes its Boolean argument straight to toggleAiMode.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun toggleAiModeAction(vm: MainViewModel): (Boolean) -> Unit =
    vm::toggleAiMode
