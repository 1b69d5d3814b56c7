package id.astro.trader.data

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock

import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that polls the ticker log every POLL_MS and notifies each transaction id
 * once. An alarm watchdog brings it back if it dies.
 */
class TradeMonitorService : Service() {

    /**
     * Lazy because the service Context is not attached yet when fields are initialized.
     */
    private val api by lazy { AstroApi(AppPrefs(this)) }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollJob: Job? = null

    // true saat berhenti karena sesi tidak valid (401) — TANPA watchdog.
    private var stoppedForAuth = false

    // true saat keluar via tombol Exit (pengguna keluar sendiri). Mencegah onDestroy
    // menjadwalkan balik watchdog.
    private var stoppedByUser = false

    override fun onCreate() {
        super.onCreate()
        isRunning = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Tombol Exit (aksi di notifikasi): matikan paksa + hapus notifikasi + cabut watchdog,
        // sehingga layanan tidak dibangkitkan lagi.
        if (intent?.action == ACTION_EXIT) {
            // Must be set before stopSelf so onDestroy does not reschedule the watchdog.
            stoppedByUser = true
            // Persisted as off, so later startIfLoggedIn calls and start commands return early.
            AppPrefs(this).bgMonitoringEnabled = false
            cancelWatchdog(this)
            stopForeground(STOP_FOREGROUND_REMOVE)
            (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(NOTIF_ID)
            stopSelf()
            return START_NOT_STICKY
        }

        // Posisi OFF → layanan di latar tidak boleh berjalan sama sekali.
        if (!AppPrefs(this).bgMonitoringEnabled) { stopSelf(); return START_NOT_STICKY }

        // Belum login → tidak ada sesi yang bisa diawasi.
        if (AppPrefs(this).sessionToken.isBlank()) { stopSelf(); return START_NOT_STICKY }

        createMonitorChannel()
        startForeground(NOTIF_ID, buildOngoingNotification())
        scheduleWatchdog(this)   // rantai watchdog dimulai dari sini (idempotent)

        // Repeated start commands reach here; the guard keeps a single polling loop per instance.
        if (pollJob == null) {
            pollJob = scope.launch {
                while (isActive) {
                    pollOnce()
                    // With POLL_MS at 30 s and WATCHDOG_MS at 15 min, about 30 missed beats pass
                    // before the alarm fires.
                    scheduleWatchdog(this@TradeMonitorService)   // "detak" — selalu reschedule +15menit
                    delay(POLL_MS)
                }
            }
        }
        // A sticky restart delivers a null intent, which skips the Exit branch and restarts
        // polling.
        return START_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        pollJob?.cancel()
        pollJob = null
        scope.cancel()
        // Bila layanan mati bukan karena user keluar, bukan kena-401, dan pemantauan masih
        // aktif dengan sesi yang ada → jadwalkan watchdog menyalakan lagi.
        if (!stoppedForAuth && !stoppedByUser
            && AppPrefs(this).bgMonitoringEnabled
            && AppPrefs(this).sessionToken.isNotBlank()
        ) scheduleWatchdog(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ---- Polling ----
    private suspend fun pollOnce() {
        val prefs = AppPrefs(this)
        if (prefs.sessionToken.isBlank()) { stopSelf(); return }
        // The epoch is read before the request; if it changes during the call, the response is
        // discarded.
        val epoch = prefs.txEpoch
        val res = api.getObjectResult("/api/v1/ticker")
        if (res.code == 401) { stoppedForAuth = true; stopSelf(); return }   // sesi habis → berhenti total, tanpa watchdog
        // With a null body nothing is marked, so the same entries are retried next cycle.
        val body = res.body ?: return                // gagal → coba lagi siklus berikut
        if (prefs.txEpoch != epoch) return           // data usang (epoch berganti) → buang
        val (_, transactions) = mapTickerLog(body)

        // Inisialisasi primer: tandai SELURUH transaksi yang sudah ada sebagai "sudah
        // dinotifikasi" TANPA membunyikan satu pun — hanya transaksi SETELAH ini yang
        // dinotifikasi.
        if (!prefs.bgNotifBaselineDone) {
            // Blank ids are never marked, and the unseen filter drops them too, so they never
            // notify.
            prefs.markTxNotified(transactions.mapNotNull { if (it.id.isNotBlank()) it.id else null })
            prefs.bgNotifBaselineDone = true
            return
        }

        // Yang belum pernah dinotifikasi.
        val unseen = transactions.filter { it.id.isNotBlank() && !prefs.isTxNotified(it.id) }
        if (unseen.isEmpty()) return
        // Checked before marking, because marking without permission would drop those transactions
        // for good.
        if (!TradeNotifier.hasPermission(this)) return   // izin belum ada → jangan tandai, coba nanti

        // Tandai baru yang terlihat, lalu tampilkan.
        prefs.markTxNotified(unseen.map { it.id })
        unseen.forEach { TradeNotifier.post(this, it) }
    }

    private fun createMonitorChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel keeps its settings; the values below only apply on first creation.
        if (nm.getNotificationChannel(MONITOR_CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            MONITOR_CHANNEL_ID, MONITOR_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Notifikasi persisten bahwa ASTRO Trader memantau transaksi di latar"
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(ch)
    }

    private fun buildOngoingNotification(): Notification {
        val launch = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val contentPi = launch?.let {
            PendingIntent.getActivity(
                this, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        // Aksi Exit → kirim ke layanan sendiri (onStartCommand menanganinya).
        val exitPi = PendingIntent.getService(
            this, 1,
            Intent(this, TradeMonitorService::class.java).setAction(ACTION_EXIT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, MONITOR_CHANNEL_ID)
            .setContentTitle("ASTRo Trader berjalan di latar")
            .setContentText("Memantau transaksi — notifikasi tetap aktif walau aplikasi ditutup.")
            .setSmallIcon(id.astro.trader.R.mipmap.ic_launcher)
            .setContentIntent(contentPi)
            .setOngoing(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Exit", exitPi)
            .build()
    }

    companion object {
        private const val MONITOR_CHANNEL_ID = "astro_monitor"
        private const val MONITOR_CHANNEL_NAME = "ASTRo Trader di latar"
        // Aksi tombol Exit di notifikasi (diterima layanan via onStartCommand).
        const val ACTION_EXIT = "id.astro.trader.ACTION_EXIT"
        private const val NOTIF_ID = 1001
        const val POLL_MS = 30_000L           // 30 detik — jeda antar-polling
        const val WATCHDOG_MS = 15 * 60_000L   // 15 menit — penjaga utama saat layanan mati

        /**
         * Written from service callbacks and read from any thread.
         */
        @Volatile private var isRunning = false

        fun isRunning(): Boolean = isRunning

        /** Mulai memantau HANYA bila sudah login DAN bgMonitoringEnabled aktif. */
        fun startIfLoggedIn(context: Context) {
            val p = AppPrefs(context)
            // Mirrors the onStartCommand checks, so no service starts only to stop itself at once.
            if (p.sessionToken.isBlank() || !p.bgMonitoringEnabled) return
            try {
                ContextCompat.startForegroundService(
                    context, Intent(context, TradeMonitorService::class.java)
                )
            } catch (_: Throwable) { /* layanan di latar dibatasi sistem — aman diabaikan */ }
        }

        /**
         * stopService leaves stoppedByUser false, so onDestroy reschedules the watchdog while
         * monitoring is on and a session exists.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, TradeMonitorService::class.java))
        }

        /**
         * Jadwalkan/perbarui watchdog: bangun pemantau tiap ~15 menit. "Mereset" jadwal dengan
         * cara mengantrekan ulang (setAndAllowWhileIdle menggantikan alarm yang cocok) sehingga
         * selama ada detak layanan, alarm TIDAK pernah sempat menyala. Bila layanan mati total,
         * detak berhenti → alarm menyala ~15 menit lalu → pemantauan hidup lagi.
         */
        fun scheduleWatchdog(context: Context) {
            val am = context.getSystemService(ALARM_SERVICE) as? AlarmManager ?: return
            // Request code, component and action must match cancelWatchdog's PendingIntent, or
            // cancel will not find the alarm.
            val pi = PendingIntent.getBroadcast(
                context, 0,
                Intent(context, BootReceiver::class.java).setAction(BootReceiver.ACTION_WATCHDOG),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            try {
                // Fires even in Doze and wakes the device; timed on elapsed time since boot, so
                // clock changes do not shift it.
                am.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + WATCHDOG_MS,
                    pi
                )
            } catch (_: Throwable) { }
        }

        /** Batalkan watchdog. */
        fun cancelWatchdog(context: Context) {
            val am = context.getSystemService(ALARM_SERVICE) as? AlarmManager ?: return
            val pi = PendingIntent.getBroadcast(
                context, 0,
                Intent(context, BootReceiver::class.java).setAction(BootReceiver.ACTION_WATCHDOG),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // pi.cancel() also invalidates the PendingIntent itself, not just the alarm.
            try { am.cancel(pi); pi.cancel() } catch (_: Throwable) { }
        }
    }
}
