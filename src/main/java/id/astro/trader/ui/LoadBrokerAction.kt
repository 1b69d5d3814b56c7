/*
 * Returns a no-argument callback that calls loadBroker on the captured view model.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun loadBrokerAction(vm: MainViewModel): () -> Unit =
    vm::loadBroker
