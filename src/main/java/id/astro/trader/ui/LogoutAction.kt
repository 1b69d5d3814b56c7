/*
 * Returns a no-argument callback bound to logout on the given view model.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun logoutAction(vm: MainViewModel): () -> Unit =
    vm::logout
