package id.astro.trader.ui

import id.astro.trader.MainViewModel
import id.astro.trader.data.NotifPermission

// Collects notification-permission results for as long as the caller's scope lives.

suspend fun watchNotifResults(vm: MainViewModel) {
    // A new collector wraps vm on each call. The call suspends until collection stops, so launch
    // it in its own coroutine.
    NotifPermission.results.collect(NotifResultCollector(vm))
}
