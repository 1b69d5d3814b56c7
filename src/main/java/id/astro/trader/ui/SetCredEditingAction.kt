/*
 * Wraps the view model's credential editing toggle as a Boolean callback for UI code.
 */
package id.astro.trader.ui

import id.astro.trader.MainViewModel

// Referensi fungsi terikat ke MainViewModel.setCredEditing(editing).
internal class SetCredEditingAction(private val viewModel: MainViewModel) :
    Function1<Boolean, Unit> {
    /**
     * Both true and false are forwarded as given.
     */
    override fun invoke(editing: Boolean) = viewModel.setCredEditing(editing)
}
