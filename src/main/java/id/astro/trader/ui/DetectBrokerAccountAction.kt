package id.astro.trader.ui

import id.astro.trader.MainViewModel
import id.astro.trader.data.CredBlock

// Referensi fungsi terikat ke MainViewModel.detectBrokerAccount(key, block, onResult).
internal class DetectBrokerAccountAction(private val viewModel: MainViewModel) :
    Function3<String, CredBlock, (String) -> Unit, Unit> {
    /**
     * The outcome arrives through onResult rather than a return value; a null (nothing detected)
     * is not passed on. This wrapper returns Unit.
     */
    override fun invoke(key: String, block: CredBlock, onResult: (String) -> Unit) =
        viewModel.detectBrokerAccount(key, block) { it?.let(onResult) }
}
