/*
 * Returns a no-argument callback bound to consumeOpenBrokerDialog on this view model.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun consumeOpenBrokerDialogAction(vm: MainViewModel): () -> Unit =
    vm::consumeOpenBrokerDialog
