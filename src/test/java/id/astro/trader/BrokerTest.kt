package id.astro.trader

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import id.astro.trader.data.NavTab
import id.astro.trader.stub.ADMIN_EMAIL
import id.astro.trader.stub.OAUTH_RETURN_URL
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Lets the looper's delayed work run. */
private fun poll() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

/** Pengaturan → Koneksi cTrader, once its accounts are listed (needs a tall screen for the modal). */
private fun AndroidComposeTestRule<*, MainActivity>.openBroker() {
    // The connected status and a second demo account must both show before this returns, so every
    // test starts with the account list loaded.
    waitForDashboard()
    onNodeWithText("Pengaturan").performClick()
    onNodeWithText("Koneksi cTrader").performClick()
    waitForText("● Terhubung ke cTrader")
    waitForText("Demo 4101002", substring = true)
}

/**
 * Every test in the class runs on the 411dp × 2600dp screen that openBroker relies on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class BrokerTest {
    /**
     * storedSession = true starts the app with a session already stored, which is why openBroker
     * can wait for the dashboard without logging in.
     */
    private val standIn = StandIn(storedSession = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * The getter reads the server state again on each access.
     */
    private val state get() = standIn.server.state

    @Test
    fun showsStatusAndAccounts() {
        compose.openBroker()
        compose.waitForText("4101001")
        for (account in listOf("Demo 4101001", "Demo 4101002", "Live 5203001")) compose.waitForText(account, substring = true)
        // The demo user is no admin: the LLM key is read-only.
        compose.waitForText("Hanya admin/developer yang dapat mengubah API Key LLM.")
    }

    @Test
    fun switchingAccountMovesServerAndStatus() {
        compose.openBroker()
        compose.onNodeWithText("Demo 4101002", substring = true).performClick()
        // First wait for the server's active account to change, then for the app to finish; poll
        // moves the looper clock so the app's delayed work can finish.
        compose.waitUntil(15_000) { synchronized(state) { state.activeAccountId == 4101002L } }
        compose.waitUntil(30_000) { poll(); !compose.vm.state.broker.selecting }
        // The switch ends on the dashboard; the broker dialog then names the new account.
        compose.waitForText("Posisi Terbuka")
        // Reopening the broker modal shows that the new account is now the one named as connected.
        compose.openBroker()
        compose.waitForText("4101002")
    }

    @Test
    fun cancelStopsWaitingForSwitch() {
        compose.openBroker()
        // Holding the stand-in's lock keeps the switch waiting, as a slow broker would.
        synchronized(state) {
            compose.onNodeWithText("Demo 4101002", substring = true).performClick()
            // This pending text only appears while the server is blocked by the held lock.
            compose.waitForText("Menghubungkan ke akun baru…")
            compose.onNodeWithText("Batal").performClick()
            // The wait happens while the lock is still held, which shows cancelling does not
            // depend on the server answering.
            compose.waitUntil(5_000) { !compose.vm.state.broker.selecting }
        }
        // After a cancel the account list closes and the app stays on the settings tab, unlike a
        // finished switch, which ends on the dashboard.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Pilih akun:")).fetchSemanticsNodes().isEmpty() }
        assertEquals(NavTab.SETTINGS, compose.vm.state.selectedTab)
    }

    @Test
    fun oauthReturnLinksNewAccount() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        compose.openBroker()
        compose.onNodeWithText("cTrader (OAuth)").performClick()
        // The root's effect that opens the URL runs once the looper clock moves.
        compose.waitUntil(15_000) { poll(); shadowOf(app).peekNextStartedActivity() != null }
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The auth URL in the app state is cleared once the browser intent has started.
        assertNull(compose.vm.state.ctraderAuthUrl)
        // Play the browser: the authorize page links an account and redirects to the app's link.
        val page = URL(browser.dataString).openConnection() as HttpURLConnection
        // With redirects off, the authorize response's Location header can be read instead of
        // being followed.
        page.instanceFollowRedirects = false
        val location = page.getHeaderField("Location")
        page.disconnect()
        assertEquals(OAUTH_RETURN_URL, location)
        // The return link goes to the running activity as a new intent, the same way a browser
        // would hand it back.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse(location)))
        compose.waitForText("Demo 5203002", substring = true)
    }

    @Test
    fun disconnectAfterConfirm() {
        compose.openBroker()
        compose.onNodeWithText("Putuskan").performClick()
        compose.onNodeWithText("Ya, Putuskan").performClick()
        // The server has to record the disconnect before the status text is checked.
        compose.waitUntil(15_000) { synchronized(state) { !state.connected } }
        compose.waitForText("○ Belum terhubung ke cTrader")
    }
}

/** The admin's stored session: only the admin may save the LLM key and the broker credentials. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class BrokerAdminTest {
    /**
     * Signing in with ADMIN_EMAIL makes the LLM key and credential editors available.
     */
    private val standIn = StandIn(storedSession = true, email = ADMIN_EMAIL)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val state get() = standIn.server.state

    @Test
    fun llmKeySavesOnlyValidKey() {
        compose.openBroker()
        compose.waitForText("Ubah API Key")
        compose.onNodeWithText("Ubah API Key").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("bad-key-123")
        compose.onNodeWithText("Simpan API Key LLM").performClick()
        // A key without an accepted prefix is rejected with this message, and the valid key is
        // saved afterwards.
        compose.waitForText("API key LLM harus diawali 'sk-' atau 'rc_live_'")
        compose.onNode(hasSetTextAction()).performTextReplacement("sk-new-0123456789")
        compose.onNodeWithText("Simpan API Key LLM").performClick()
        compose.waitForText("API Key LLM tersimpan.")
        assertEquals("sk-new-0123456789", synchronized(state) { state.llmKey })
    }

    @Test
    fun credentialsEditSaveAndReset() {
        compose.openBroker()
        compose.waitForText("demo-client-01")
        compose.onNodeWithText("Ubah Kredensial").performClick()
        // Matching on both the text action and the current value picks the client id field out of
        // the other editable fields.
        compose.onNode(hasSetTextAction() and hasText("demo-client-01")).performTextReplacement("client-02")
        compose.onNodeWithText("Simpan Kredensial").performClick()
        compose.waitUntil(15_000) { synchronized(state) { state.credentials["client_id"] == "client-02" } }
        // The editor closes once the server took the save.
        compose.waitForText("Ubah Kredensial")
        compose.waitForText("client-02")
        compose.onNodeWithText("Reset").performClick()
        // Reset leaves client_id as an empty string on the server, and the old value then
        // disappears from the screen.
        compose.waitUntil(15_000) { synchronized(state) { state.credentials["client_id"] == "" } }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("client-02")).fetchSemanticsNodes().isEmpty() }
    }
}
