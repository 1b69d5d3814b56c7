package id.astro.trader.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

// Jembatan sekali-kirim: permintaan popup izin notifikasi dan hasilnya.
object NotifPermission {
    /**
     * There is no replay, so a request emitted before any collector subscribes is lost.
     */
    private val _requests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val requests: SharedFlow<Unit> = _requests
    /**
     * tryEmit never suspends; a value sent while one is still buffered is dropped.
     */
    private val _results = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)
    val results: SharedFlow<Boolean> = _results

    /** Minta popup izin sistem; pengumpul `requests` yang membukanya. */
    fun requestSystemPermission() { _requests.tryEmit(Unit) }

    /** Kirim hasil popup izin sistem (granted/ditolak). */
    fun emitResult(granted: Boolean) { _results.tryEmit(granted) }
}
