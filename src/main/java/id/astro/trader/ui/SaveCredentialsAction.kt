/*
 * Adapts the view model's credential save into a two-argument callback taking a key and a
 * CredBlock.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel
import id.astro.trader.data.CredBlock

// Referensi fungsi terikat ke MainViewModel.saveCredentials(key, block).
internal class SaveCredentialsAction(private val viewModel: MainViewModel) :
    Function2<String, CredBlock, Unit> {
    /**
     * Both arguments pass through unchanged.
     */
    override fun invoke(key: String, block: CredBlock) = viewModel.saveCredentials(key, block)
}
