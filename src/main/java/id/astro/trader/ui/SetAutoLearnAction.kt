/*
 * Returns a callback that passes its Boolean flag straight to setAutoLearn.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun setAutoLearnAction(vm: MainViewModel): (Boolean) -> Unit =
    vm::setAutoLearn
