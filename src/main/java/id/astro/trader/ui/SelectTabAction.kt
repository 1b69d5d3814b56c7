/*
 * Exposes tab selection on the view model as a single-argument callback over NavTab values.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel
import id.astro.trader.data.NavTab

// Referensi fungsi terikat ke MainViewModel.selectTab(tab).
internal class SelectTabAction(private val viewModel: MainViewModel) : Function1<NavTab, Unit> {
    /**
     * The tab is forwarded unchanged.
     */
    override fun invoke(tab: NavTab) = viewModel.selectTab(tab)
}
