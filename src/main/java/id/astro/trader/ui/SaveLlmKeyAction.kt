package id.astro.trader.ui

import id.astro.trader.MainViewModel

// Referensi fungsi terikat ke MainViewModel.saveLlmKey(key, onResult).
internal class SaveLlmKeyAction(private val viewModel: MainViewModel) :
    Function2<String, (Boolean, String) -> Unit, Unit> {
    /**
     * onResult gets the view model's result; a null message arrives as "".
     */
    override fun invoke(key: String, onResult: (Boolean, String) -> Unit) = viewModel.saveLlmKey(key) { ok, msg -> onResult(ok, msg.orEmpty()) }
}
