/*
 * Returns a callback that forwards three strings and a Boolean-plus-message result handler to
 * changePassword.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun changePasswordAction(
    vm: MainViewModel,
): (String, String, String, (Boolean, String) -> Unit) -> Unit =
    vm::changePassword
