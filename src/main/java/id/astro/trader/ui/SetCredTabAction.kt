/*
 * Exposes credential tab switching as a callback taking the tab as a String.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

// Referensi fungsi terikat ke MainViewModel.setCredTab(tab).
internal class SetCredTabAction(private val viewModel: MainViewModel) : Function1<String, Unit> {
    override fun invoke(tab: String) = viewModel.setCredTab(tab)
}
