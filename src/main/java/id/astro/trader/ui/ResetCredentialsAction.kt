/*
 * Adapts credential reset into a single-argument callback taking a String key.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

// Referensi fungsi terikat ke MainViewModel.resetCredentials(key).
internal class ResetCredentialsAction(private val viewModel: MainViewModel) : Function1<String, Unit> {
    /**
     * The key is forwarded unchanged.
     */
    override fun invoke(key: String) = viewModel.resetCredentials(key)
}
