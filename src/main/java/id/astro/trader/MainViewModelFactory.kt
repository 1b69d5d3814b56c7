/*
 * Builds a MainViewModel for any requested class, ignoring modelClass, from the application
 * context.
 */
package id.astro.trader

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import id.astro.trader.data.AppPrefs
import id.astro.trader.data.AstroApi

class MainViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The application context lets the view model outlive the activity that created the
        // factory.
        val appContext = context.applicationContext
        // Each call creates two separate AppPrefs instances, one for the view model and one for
        // the API.
        return MainViewModel(AppPrefs(appContext), AstroApi(AppPrefs(appContext)), appContext) as T
    }
}
