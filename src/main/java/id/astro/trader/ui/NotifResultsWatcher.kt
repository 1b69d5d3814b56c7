package id.astro.trader.ui

import id.astro.trader.MainViewModel
import id.astro.trader.data.NotifPermission
import kotlinx.coroutines.flow.FlowCollector

// Collects notification-permission results for as long as the caller's scope lives.

suspend fun watchNotifResults(vm: MainViewModel) {
    // A new collector wraps vm on each call. The call suspends until collection stops, so launch
    // it in its own coroutine.
    NotifPermission.results.collect(NotifResultCollector(vm))
}

// Meneruskan hasil popup izin ke view model.
internal class NotifResultCollector(private val vm: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = vm.onNotifPermissionResult(value)
}
