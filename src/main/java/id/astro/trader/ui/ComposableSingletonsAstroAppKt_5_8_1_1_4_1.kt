package id.astro.trader.ui

import id.astro.trader.MainViewModel

// Referensi fungsi terikat ke MainViewModel.clearMarkerDetail().
internal class ComposableSingletonsAstroAppKt_5_8_1_1_4_1(private val viewModel: MainViewModel) : Function0<Unit> {
    /**
     * Takes no input and clears marker detail on the captured view model.
     */
    override fun invoke() = viewModel.clearMarkerDetail()
}
