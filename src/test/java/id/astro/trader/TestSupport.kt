package id.astro.trader

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import id.astro.trader.data.AppPrefs
import id.astro.trader.stub.DEMO_EMAIL
import id.astro.trader.stub.StandInServer
import org.junit.rules.ExternalResource

/** Starts the stand-in backend and points the app's `server_url` at it before MainActivity starts;
 *  [email] is the user of the stored session. */
class StandIn(private val storedSession: Boolean = false, private val email: String = DEMO_EMAIL) : ExternalResource() {
    val server = StandInServer()
    lateinit var prefs: AppPrefs

    override fun before() {
        server.start()
        prefs = AppPrefs(ApplicationProvider.getApplicationContext())
        prefs.serverUrl = server.baseUrl
        if (storedSession) {
            synchronized(server.state) { server.state.sessions["stored-session"] = email }
            prefs.sessionToken = "stored-session"
        }
    }

    override fun after() = server.stop()
}

/** The activity's view model, for waiting on what the screen does not show. */
val AndroidComposeTestRule<*, MainActivity>.vm: MainViewModel
    get() = ViewModelProvider(activity)[MainViewModel::class.java]

/** Waits for the dashboard and its first full load (status, strategies, risk, then the ticker baseline). */
fun AndroidComposeTestRule<*, MainActivity>.waitForDashboard() {
    waitForText("Posisi Terbuka")
    waitUntil(20_000) { waitForIdle(); vm.state.dashboard.tickerTransactions.isNotEmpty() }
}

/** Waits until a node with [text] (or containing it) is in the tree. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}
