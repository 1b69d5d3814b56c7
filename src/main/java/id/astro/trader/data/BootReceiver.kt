package id.astro.trader.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * BootReceiver — satu pintu untuk broadcast yang menghidupkan ulang backend
 * sesudah reboot / update app / alarm watchdog:
 *
 *  - `BOOT_COMPLETED` / `MY_PACKAGE_REPLACED` → restart backend kalau user sudah
 *    login + background monitoring ON.
 *  - `ACTION_WATCHDOG` (alarm periodik) → hidupkan backend kalau kebetulan berhenti,
 *    lalu JADWALKAN alarm berikutnya (rantai nyala-mandiri).
 */
class BootReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_WATCHDOG = "id.astro.trader.ACTION_WATCHDOG"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val p = AppPrefs(context)
        // Tanpa token tersimpan, abaikan broadcast.
        if (p.sessionToken.isBlank()) return
        // User mematikan monitoring: jangan hidupkan backend, dan batalkan sisa alarm
        // watchdog supaya rantainya berhenti.
        if (!p.bgMonitoringEnabled) {
            // Cancelling happens only on a watchdog alarm; boot and update broadcasts simply
            // return.
            if (intent?.action == ACTION_WATCHDOG) TradeMonitorService.cancelWatchdog(context)
            return
        }
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                TradeMonitorService.startIfLoggedIn(context)
            }
            // The next alarm is scheduled even when the service is already running; skipping this
            // would end the watchdog chain.
            ACTION_WATCHDOG -> {
                // This check means a service that is already running is not started again by a
                // periodic alarm.
                if (!TradeMonitorService.isRunning()) {
                    TradeMonitorService.startIfLoggedIn(context)
                }
                // Rantai: jadwalkan watchdog berikutnya (self-resurrecting).
                TradeMonitorService.scheduleWatchdog(context)
            }
        }
    }
}
