package id.astro.trader.ui

import id.astro.trader.MainViewModel

// Referensi fungsi terikat ke MainViewModel.refreshNewsOnly().
internal class ComposableSingletonsAstroAppKt_5_9_1(private val viewModel: MainViewModel) : Function0<Unit> {
    /**
     * Refreshes news only, through the captured view model, with no arguments.
     */
    override fun invoke() = viewModel.refreshNewsOnly()
}
