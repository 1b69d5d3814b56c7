/*
 * Tests TradeMonitorService, the background service that logging in asks the system to start. It
 * covers the Exit action on the foreground notification and notifying only transactions added
 * after the service's baseline. It also checks that BootReceiver restarts the service, on boot and
 * on the watchdog action, only while a session exists. Robolectric records each requested start
 * instead of running it, so startedService takes the next recorded intent and builds the service
 * from it by hand.
 */
package id.astro.trader

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import id.astro.trader.data.BootReceiver
import id.astro.trader.data.TradeMonitorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {
    private val standIn = StandIn(storedSession = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Counts only notifications on the astro_trades channel.
     */
    private fun tradeNotifications() = shadowOf(manager).allNotifications.count { it.channelId == "astro_trades" }

    /** The service the app asked the system to start, created and started as the system would. */
    private fun startedService(): TradeMonitorService {
        // nextStartedService removes the intent from Robolectric's queue, so each call sees the
        // next recorded start.
        val intent = shadowOf(app).nextStartedService
        assertEquals(TradeMonitorService::class.java.name, intent.component!!.className)
        // Created and started with flags 0 and start id 1, as a first start.
        return Robolectric.buildService(TradeMonitorService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test
    fun runsInForegroundAfterLoginAndExitStopsIt() {
        compose.waitForText("Posisi Terbuka")
        val service = startedService()
        val foreground = shadowOf(service).lastForegroundNotification
        val exit = foreground.actions.single { it.title == "Exit" }
        // The Exit action's pending intent is delivered back to the service as a second start
        // command.
        service.onStartCommand(shadowOf(exit.actionIntent).savedIntent, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(standIn.prefs.bgMonitoringEnabled)
    }

    @Test
    fun notifiesOnlyTransactionsAfterTheBaseline() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.waitForText("Posisi Terbuka")
        val first = startedService()
        // Waits for the service to mark its baseline, so transactions already on the server are
        // not notified.
        compose.waitUntil(15_000) { standIn.prefs.bgNotifBaselineDone }
        val before = tradeNotifications()
        standIn.server.addTransaction("Hit TP SELL XAUUSD +$8.00")
        // The first instance is destroyed so that only the second one can post the new
        // notification.
        first.onDestroy()
        // A fresh start polls at once instead of after POLL_MS.
        val second = Robolectric.buildService(TradeMonitorService::class.java).create().startCommand(0, 1).get()
        compose.waitUntil(15_000) { tradeNotifications() > before }
        // A short pause lets any repeat post land before the exact count is checked.
        Thread.sleep(500)
        assertEquals(before + 1, tradeNotifications())
        second.onDestroy()
    }

    @Test
    fun bootAndWatchdogStartItOnlyWhileLoggedIn() {
        compose.waitForText("Posisi Terbuka")
        // Each start is followed by the service dying, which is what boot and the watchdog repair.
        startedService().onDestroy()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        startedService().onDestroy()
        BootReceiver().onReceive(app, Intent(BootReceiver.ACTION_WATCHDOG))
        startedService().onDestroy()
        compose.vm.logout()
        compose.waitForText("Masuk dengan akun lisensi Anda")
        // Drains any starts recorded before logout, so the final check sees only what BootReceiver
        // asks for afterwards.
        while (shadowOf(app).nextStartedService != null) Unit
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        BootReceiver().onReceive(app, Intent(BootReceiver.ACTION_WATCHDOG))
        assertNull(shadowOf(app).nextStartedService)
    }
}
