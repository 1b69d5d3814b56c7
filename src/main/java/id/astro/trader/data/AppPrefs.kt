/*
 * Stores app settings, the login session, lockscreen options and transaction-notification dedup
 * state in one private SharedPreferences file. Each value is a property whose getter reads the
 * file and whose setter writes at once with apply(). Some getters and setters clamp or default
 * values, so fontScale and the lockscreen timeout stay in range. markTxNotified and isTxNotified
 * share one comma-joined ID list, and clearTxNotified empties that list, clears the baseline flag
 * and raises txEpoch in one edit. clearAuth wipes the session and profile keys on logout, and
 * deviceId is built once per instance from system identifiers.
 */
package id.astro.trader.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale

class AppPrefs(context: Context) {
    /**
     * The application context is kept, so an Activity passed in is not held by this object.
     */
    private val appContext = context.applicationContext
    /**
     * apply() in the setters writes to disk in the background but updates the in-memory copy at
     * once, so a read right after a set already sees the new value.
     */
    private val prefs = appContext.getSharedPreferences("astro_trader", Context.MODE_PRIVATE)

    // URL server; kosong → DEFAULT_SERVER.
    var serverUrl: String
        get() = prefs.getString(KEY_SERVER, DEFAULT_SERVER).orEmpty().trimEnd(*charArrayOf()).ifBlank { DEFAULT_SERVER }
        set(v) { prefs.edit().putString(KEY_SERVER, v.trim().trimEnd(*charArrayOf()).ifBlank { DEFAULT_SERVER }).apply() }

    // Skala ukuran teks global. Clamp 1.0–1.3.
    var fontScale: Float
        get() = prefs.getFloat(KEY_FONT_SCALE, 1.0f).coerceIn(1.0f, 1.3f)
        set(v) { prefs.edit().putFloat(KEY_FONT_SCALE, v.coerceIn(1.0f, 1.3f)).apply() }

    // Sesi login.
    var sessionToken: String
        get() = prefs.getString(KEY_SESSION, "").orEmpty()
        set(v) = prefs.edit().putString(KEY_SESSION, v).apply()
    var authAccount: String
        get() = prefs.getString(KEY_ACCOUNT, "").orEmpty()
        set(v) = prefs.edit().putString(KEY_ACCOUNT, v).apply()
    var authName: String
        get() = prefs.getString(KEY_NAME, "").orEmpty()
        set(v) = prefs.edit().putString(KEY_NAME, v).apply()
    var authEmail: String
        get() = prefs.getString(KEY_EMAIL, "").orEmpty()
        set(v) = prefs.edit().putString(KEY_EMAIL, v).apply()
    var authLicenseKey: String
        get() = prefs.getString(KEY_LICENSE, "").orEmpty()
        set(v) = prefs.edit().putString(KEY_LICENSE, v).apply()
    var authPlan: String
        get() = prefs.getString(KEY_PLAN, "").orEmpty()
        set(v) = prefs.edit().putString(KEY_PLAN, v).apply()
    var authExpiry: String
        get() = prefs.getString(KEY_EXPIRY, "").orEmpty()
        set(v) = prefs.edit().putString(KEY_EXPIRY, v).apply()
    // Role default "user".
    var authRole: String
        get() = prefs.getString(KEY_ROLE, "user").orEmpty()
        set(v) = prefs.edit().putString(KEY_ROLE, v).apply()
    /**
     * A missing key reads as false, so after clearAuth the user counts as non-admin and authRole
     * falls back to "user".
     */
    var authIsAdmin: Boolean
        get() = prefs.getBoolean(KEY_IS_ADMIN, false)
        set(v) = prefs.edit().putBoolean(KEY_IS_ADMIN, v).apply()

    // Lockscreen — PIN penguncian layar aplikasi; default OFF.
    var lockscreenEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOCKSCREEN, false)
        set(v) = prefs.edit().putBoolean(KEY_LOCKSCREEN, v).apply()
    /**
     * clearAuth does not remove this key, so the PIN and lockscreen settings survive a logout.
     */
    var authPin: String
        get() = prefs.getString(KEY_PIN, "").orEmpty()
        set(v) = prefs.edit().putString(KEY_PIN, v).apply()
    // Menit tanpa-aktif sebelum aplikasi terkunci (default 5, min 1).
    var lockscreenTimeoutMinutes: Int
        get() = prefs.getInt(KEY_LOCKSCREEN_TIMEOUT_MIN, 5).coerceAtLeast(1)
        set(v) = prefs.edit().putInt(KEY_LOCKSCREEN_TIMEOUT_MIN, v.coerceAtLeast(1)).apply()

    // Avatar profil — disimpan lokal (prefs base64).
    var avatarB64: String
        get() = prefs.getString(KEY_AVATAR_B64, "").orEmpty()
        set(v) = prefs.edit().putString(KEY_AVATAR_B64, v).apply()

    var appLanguage: String
        get() = prefs.getString(KEY_LANGUAGE, "").orEmpty().ifBlank { "" }
        set(v) = prefs.edit().putString(KEY_LANGUAGE, v).apply()

    // Epoch reset notifikasi; dinaikkan oleh clearTxNotified().
    var txEpoch: Long
        get() = prefs.getLong(KEY_TX_EPOCH, 0L)
        set(v) = prefs.edit().putLong(KEY_TX_EPOCH, v).apply()

    // Dedup notifikasi transaksi: ID yang sudah dinotif (berurut), maksimal 200 entri disimpan.
    var notifiedTxIds: LinkedHashSet<String>
        get() = LinkedHashSet((prefs.getString(KEY_NOTIFIED_TX_IDS, "") ?: "")
            .split(",").filter { it.isNotBlank() })
        set(v) = prefs.edit()
            .putString(KEY_NOTIFIED_TX_IDS, v.take(200).joinToString(","))
            .apply()

    /**
     * Reads and splits the whole stored list on every call, and a blank ID is never reported as
     * notified.
     */
    fun isTxNotified(txId: String): Boolean =
        txId.isNotBlank() && notifiedTxIds.contains(txId)

    /**
     * Evicts the oldest IDs first until at most 200 remain. For example, 200 stored plus 3 new
     * gives 203, and the 3 earliest are then dropped. An ID already stored does not grow the set,
     * and an empty input returns before any write.
     */
    fun markTxNotified(ids: Collection<String>) {
        if (ids.isEmpty()) return
        // The getter builds a fresh set, so the changes below are saved only by the assignment at
        // the end.
        val merged = notifiedTxIds
        merged.addAll(ids.filter { it.isNotBlank() })
        while (merged.size > 200) merged.remove(merged.first())
        notifiedTxIds = merged
    }

    // Reset dedup notifikasi: kosongkan ID, reset baseline, naikkan txEpoch.
    fun clearTxNotified() {
        // All three changes go through one editor, so they are applied together. txEpoch is read
        // before the edit, so a stored 4 becomes 5.
        prefs.edit()
            .remove(KEY_NOTIFIED_TX_IDS)
            .putBoolean(KEY_BG_NOTIF_BASELINE, false)
            .putLong(KEY_TX_EPOCH, txEpoch + 1L)
            .apply()
    }

    // Background monitoring. Default ON.
    var bgMonitoringEnabled: Boolean
        get() = prefs.getBoolean(KEY_BG_MONITORING, true)
        set(v) = prefs.edit().putBoolean(KEY_BG_MONITORING, v).apply()

    // Penanda baseline notifikasi natif sudah dibuat.
    var bgNotifBaselineDone: Boolean
        get() = prefs.getBoolean(KEY_BG_NOTIF_BASELINE, false)
        set(v) = prefs.edit().putBoolean(KEY_BG_NOTIF_BASELINE, v).apply()

    /**
     * Removes only the session, profile and avatar keys. The server URL, font scale, language,
     * lockscreen, PIN and notification state are kept.
     */
    fun clearAuth() = prefs.edit()
        .remove(KEY_SESSION).remove(KEY_ACCOUNT).remove(KEY_NAME).remove(KEY_EMAIL)
        .remove(KEY_LICENSE).remove(KEY_PLAN).remove(KEY_EXPIRY).remove(KEY_ROLE).remove(KEY_IS_ADMIN).remove(KEY_AVATAR_B64).apply()

    // ID perangkat: MODEL + "-" + potongan hash SHA-256 dari ANDROID_ID (fallback FINGERPRINT).
    val deviceId: String by lazy {
        // The value is computed once per instance on first access. runCatching turns a failing
        // Settings lookup into null, and null, like a blank ID, falls back to Build.FINGERPRINT.
        val androidId = runCatching {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty().ifBlank { Build.FINGERPRINT }
        val hashHex = MessageDigest.getInstance("SHA-256")
            .digest(androidId.toByteArray())
            .joinToString("") { "".format(it) }
            .take(6)
        "${Build.MODEL.uppercase(Locale.ROOT).replace(" ", "-")}-$hashHex"
    }

    /**
     * These key strings are the stored names, so renaming one leaves the value saved under the old
     * name unread by these properties.
     */
    companion object {
        /**
         * Used both when no URL is stored and when a blank URL is read or written.
         */
        const val DEFAULT_SERVER = "https://trader-api.example"
        private const val KEY_SERVER = "server_url"
        private const val KEY_SESSION = "auth_session"
        private const val KEY_ACCOUNT = "auth_account"
        private const val KEY_NAME = "auth_name"
        private const val KEY_EMAIL = "auth_email"
        private const val KEY_LICENSE = "auth_license"
        private const val KEY_PLAN = "auth_plan"
        private const val KEY_EXPIRY = "auth_expiry"
        private const val KEY_ROLE = "auth_role"
        private const val KEY_LANGUAGE = "app_language"
        private const val KEY_TX_EPOCH = "tx_epoch"
        private const val KEY_NOTIFIED_TX_IDS = "notified_tx_ids"
        private const val KEY_BG_MONITORING = "bg_monitoring_enabled"
        private const val KEY_BG_NOTIF_BASELINE = "bg_notif_baseline_done"
        private const val KEY_FONT_SCALE = "font_scale"
        private const val KEY_IS_ADMIN = "auth_is_admin"
        private const val KEY_LOCKSCREEN = "lockscreen_enabled"
        private const val KEY_PIN = "auth_pin"
        private const val KEY_LOCKSCREEN_TIMEOUT_MIN = "lockscreen_timeout_min"
        private const val KEY_AVATAR_B64 = "avatar_b64"
    }
}
