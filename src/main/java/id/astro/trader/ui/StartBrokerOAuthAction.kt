/*
 * Returns a no-argument callback bound to startBrokerOAuth on this view model.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun startBrokerOAuthAction(vm: MainViewModel): () -> Unit =
    vm::startBrokerOAuth
