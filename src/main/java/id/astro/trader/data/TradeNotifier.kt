package id.astro.trader.data

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Build

import androidx.core.content.ContextCompat

import id.astro.trader.R

/**
 * Notifikasi sistem untuk transaksi trading (entry, hit SL/TP/SL+, blokir, dst.).
 *
 * Kanal dipisah dari pemantau di latar.
 * Suara memakai nada notifikasi default.
 */
object TradeNotifier {

    /**
     * Kept separate from the service's astro_monitor channel, so trade alerts have their own sound
     * and importance.
     */
    const val CHANNEL_ID = "astro_trades"
    private const val CHANNEL_NAME = "Transaksi Trading"

    /** Buat kanal (idempotent — aman dipanggil berkali-kali). */
    fun createChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channel sound and vibration are fixed once created; edits here only reach a channel
        // created under a new CHANNEL_ID.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Notifikasi saat terjadi transaksi: entry, hit SL/TP/SL+, blokir"
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)
            enableVibration(true)
        }
        nm.createNotificationChannel(ch)
    }

    /** Apakah notifikasi diizinkan (Android 13+ butuh izin POST_NOTIFICATIONS). */
    fun hasPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else true

    /**
     * Tampilkan notifikasi untuk satu baris transaksi. Mengembalikan true bila benar-benar
     * diterbitkan (false bila izin belum diberikan). Ketuk notifikasi membuka aplikasi.
     */
    fun post(context: Context, entry: LogEntry): Boolean {
        // Returns before creating the channel; TradeMonitorService checks permission itself before
        // marking entries.
        if (!hasPermission(context)) return false
        createChannel(context)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Tap → buka aplikasi ASTRo Trader.
        val tap = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val pi = tap?.let {
            PendingIntent.getActivity(
                context, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // Builder(context, id) needs API 26, where the channel's sound and vibration take
        // precedence over setSound and setDefaults.
        val n = Notification.Builder(context, CHANNEL_ID)
            .setContentTitle("ASTRo Trader — Transaksi")
            .setContentText(entry.text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_SOUND)
            .build()

        // ID stabil per-transaksi agar tidak menumpuk (transaksi sama → notifikasi sama).
        val notifId = if (entry.id.isNotBlank()) entry.id.hashCode() else entry.text.hashCode()
        nm.notify(notifId, n)
        return true
    }
}
