/*
 * Returns a no-argument callback bound to clearEvalActionMessage on the given view model.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

fun clearEvalActionMessageAction(vm: MainViewModel): () -> Unit =
    vm::clearEvalActionMessage
