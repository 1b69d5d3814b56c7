/*
 * Serves as the DisposableEffectResult that unregisters a lifecycle observer when the effect is
 * disposed.
 */
package id.astro.trader.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Efek samping saat di-dispose: lepas observer lifecycle.
class RemoveObserverOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Only the exact observer instance that was added is removed.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
