package id.astro.trader.ui

import id.astro.trader.MainViewModel

// Referensi fungsi terikat ke MainViewModel.loadLlmKey().
internal class LoadLlmKeyAction(private val viewModel: MainViewModel) : Function0<Unit> {
    /**
     * Holds the view model, so every call loads the LLM key from that instance.
     */
    override fun invoke() = viewModel.loadLlmKey()
}
