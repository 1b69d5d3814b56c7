/*
 * Returns a callback that passes its two strings, in order, to login.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun loginAction(vm: MainViewModel): (String, String) -> Unit =
    vm::login
