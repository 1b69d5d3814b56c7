/*
 * Returns a callback that passes its Boolean result handler straight to disconnectBroker.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun disconnectBrokerAction(vm: MainViewModel): ((Boolean) -> Unit) -> Unit =
    vm::disconnectBroker
