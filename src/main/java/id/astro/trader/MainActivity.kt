/*
 * Hosts the Compose UI and bridges two system round trips to shared event objects. Requests
 * arriving on NotifPermission.requests open the notification permission popup, and its answer goes
 * back through NotifPermission.emitResult. OAuth return links, from either the launching intent or
 * a later one, pass their status to OAuthReturn, whose events are forwarded to the view model.
 */
package id.astro.trader

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import id.astro.trader.data.NotifPermission
import id.astro.trader.data.OAuthReturn
import id.astro.trader.ui.AstroApp
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The factory receives this activity and builds the view model on first access.
     */
    private val vm: MainViewModel by viewModels { MainViewModelFactory(this) }

    // Popup izin sistem; hasilnya kembali lewat NotifPermission.results.
    private val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        NotifPermission.emitResult(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each request opens the popup; the collector is cancelled with the activity's lifecycle
        // scope.
        lifecycleScope.launch { NotifPermission.requests.collect { notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS) } }
        lifecycleScope.launch { OAuthReturn.events.collect { vm.onOAuthDeepLink(it) } }
        // The launching intent may itself be the return link; onNewIntent handles links that
        // arrive while the activity already exists.
        handleOAuthReturn(intent)
        setContent { AstroApp(vm) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleOAuthReturn(intent)
    }

    // Tautan balik OAuth cTrader (astrotrader://oauth?status=success|error).
    private fun handleOAuthReturn(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme == "astrotrader") data.getQueryParameter("status")?.let { OAuthReturn.emit(it) }
    }
}
