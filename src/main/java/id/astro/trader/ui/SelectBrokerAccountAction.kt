package id.astro.trader.ui

import id.astro.trader.MainViewModel

// Adapted reference: the optional second parameter keeps its default.
fun selectBrokerAccountAction(vm: MainViewModel): (String) -> Unit =
    vm::selectBrokerAccount
