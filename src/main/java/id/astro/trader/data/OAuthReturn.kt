package id.astro.trader.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

// Jembatan sekali-kirim untuk status hasil alur OAuth.
object OAuthReturn {
    /**
     * A status emitted while nothing collects is lost, because there is no replay.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val events: SharedFlow<String> = _events
    fun emit(status: String) { _events.tryEmit(status) }
}
