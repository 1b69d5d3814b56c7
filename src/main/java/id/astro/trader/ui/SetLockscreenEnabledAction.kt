/*
 * Returns a callback that passes its Boolean flag to setLockscreenEnabled.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun setLockscreenEnabledAction(vm: MainViewModel): (Boolean) -> Unit =
    vm::setLockscreenEnabled
