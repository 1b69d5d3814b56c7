/*
 * Returns a no-argument callback bound to this view model's cancelBrokerSwitch method.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun cancelBrokerSwitchAction(vm: MainViewModel): () -> Unit =
    vm::cancelBrokerSwitch
