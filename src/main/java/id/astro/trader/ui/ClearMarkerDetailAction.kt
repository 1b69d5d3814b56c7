/*
 * Adapts a view model method into a no-argument callback for UI code.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

// Referensi fungsi terikat ke MainViewModel.clearMarkerDetail().
internal class ClearMarkerDetailAction(private val viewModel: MainViewModel) : Function0<Unit> {
    /**
     * Each call reaches the view model directly, with nothing cached.
     */
    override fun invoke() = viewModel.clearMarkerDetail()
}
