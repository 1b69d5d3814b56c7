/*
 * Lets UI code trigger credential loading through a plain zero-argument function value.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

// Referensi fungsi terikat ke MainViewModel.loadCredentials().
internal class LoadCredentialsAction(private val viewModel: MainViewModel) : Function0<Unit> {
    override fun invoke() = viewModel.loadCredentials()
}
