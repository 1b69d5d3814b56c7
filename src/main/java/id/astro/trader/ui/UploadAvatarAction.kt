/*
 * Returns a callback that forwards its single string argument to uploadAvatar.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun uploadAvatarAction(vm: MainViewModel): (String) -> Unit =
    vm::uploadAvatar
