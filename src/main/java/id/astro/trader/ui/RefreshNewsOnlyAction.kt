/*
 * Wraps the view model's news-only refresh as a zero-argument callback for UI code.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

// Referensi fungsi terikat ke MainViewModel.refreshNewsOnly().
internal class RefreshNewsOnlyAction(private val viewModel: MainViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.refreshNewsOnly()
}
