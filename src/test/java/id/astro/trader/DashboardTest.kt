/*
 * Checks the dashboard of MainActivity, opened with a stored session against the StandIn server.
 * It covers the equity and position cards, the strategy tiles and their power state, the bot power
 * button, the trade buttons, the log modal and transaction notifications. Tests change server
 * state under its lock, then advance Robolectric's main looper with poll so the app's polling
 * delays elapse and fresh data arrives. Waits use compose.waitUntil with a 15 or 20 second limit.
 */
package id.astro.trader

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val standIn = StandIn(storedSession = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val state get() = standIn.server.state

    private fun onDashboard() = compose.waitForDashboard()

    /** Lets the polling loop's delays run, [seconds] of looper time. */
    private fun poll(seconds: Long = 5) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    @Test
    fun showsEquityAndOpenPosition() {
        onDashboard()
        compose.waitForText("Equity")
        compose.waitForText("${state.position!!.side} - Aries")
        // The strategy tiles are the agents: the executor's tile carries the open position.
        compose.waitForText("Eksekutor")
        compose.waitForText("In Position")
        // The position guardian reads the seeded position in one of its known states.
        compose.waitUntil(15_000) { listOf("Aman", "Berisiko", "Terancam").any { compose.onAllNodes(hasText("Penjaga Posisi: $it")).fetchSemanticsNodes().isNotEmpty() } }
        // The broker pill is the broker's clock with its zone.
        compose.waitUntil(15_000) { Regex("\\d\\d:\\d\\d:\\d\\d GMT\\+2").matches(compose.vm.state.dashboard.brokerTime) }
    }

    @Test
    fun disabledStrategyReadsOffAfterBotStatePoll() {
        onDashboard()
        synchronized(state) { state.strategies.first { it.name == "Libra" }.enabled = false }
        // Status and strategy loads give every tile the bot's power; the bot-state poll then turns
        // off those disabled on the server: Nathan from the start, and now Libra.
        compose.waitUntil(15_000) { poll(1); compose.onAllNodes(hasText("Inactive / Off")).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun powerButtonFlipsTheBot() {
        // Four older entries are seeded under the state lock before the dashboard loads.
        synchronized(state) { repeat(4) { state.addTicker(state.entries, "Catatan $it", "info") } }
        onDashboard()
        compose.onNodeWithContentDescription("Stop Bot").performClick()
        compose.waitUntil(15_000) { !state.botEnabled }
        // The newest entry heads the "Log Terakhir" card, past four older ones.
        compose.waitUntil(15_000) { poll(1); compose.vm.state.dashboard.tickerEvents.lastOrNull()?.text == "Bot dihentikan" }
        compose.waitForText("Bot dihentikan")
    }

    @Test
    fun tradeButtonsReachServer() {
        onDashboard()
        // The same position object is kept, so its be and trailing flags reflect the server's
        // updates to it.
        val position = state.position!!
        compose.onNodeWithText("Breakeven").performScrollTo().performClick()
        compose.waitUntil(15_000) { position.be }
        // The next button is pressed only after tradeBusy clears from the previous request.
        compose.waitUntil(15_000) { !compose.vm.state.dashboard.tradeBusy }
        compose.onNodeWithText("Trailing Stop").performScrollTo().performClick()
        compose.waitUntil(15_000) { position.trailing }
        compose.waitUntil(15_000) { !compose.vm.state.dashboard.tradeBusy }
        compose.onNodeWithText("Tutup Order").performScrollTo().performClick()
        // The confirm button's text names the position's side.
        compose.onNodeWithText("Tutup ${position.side}").performClick()
        compose.waitUntil(15_000) { state.position == null }
        compose.waitUntil(15_000) { poll(1); compose.vm.state.dashboard.noTrade }
        compose.waitForText("No Trade")
    }

    @Test
    fun logModalListsTicker() {
        onDashboard()
        compose.onNodeWithText("Log Terakhir:").performScrollTo().performClick()
        compose.waitForText("Log Lengkap")
        val lastTx = synchronized(state) { state.transactions.last().text }
        compose.waitForText(lastTx, substring = true)
    }

    @Test
    fun newTransactionPostsOneNotification() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        onDashboard()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val before = shadowOf(manager).allNotifications.size
        standIn.server.addTransaction("Hit TP BUY XAUUSD +$12.00")
        // Each check lets five seconds of polling run, until at least one new notification
        // appears.
        compose.waitUntil(20_000) { poll(); shadowOf(manager).allNotifications.size > before }
        // Ten more seconds of polling, then the count must be exactly one higher, so a repeat
        // notification for the same transaction fails the test.
        poll(10)
        assertEquals(before + 1, shadowOf(manager).allNotifications.size)
        assertFalse(shadowOf(manager).allNotifications.isEmpty())
    }
}
