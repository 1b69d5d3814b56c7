/*
 * Returns a callback that forwards each string it receives to showMessage.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun showMessageAction(vm: MainViewModel): (String) -> Unit =
    vm::showMessage
