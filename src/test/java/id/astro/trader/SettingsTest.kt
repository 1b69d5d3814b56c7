/*
 * Covers the Pengaturan tab against the StandIn server on a fixed 411 by 891 dp screen. It tests
 * the profile card, changing the password and PIN along with the refusals, and the PIN lock on a
 * fresh start and after time away. It also tests the avatar picker, logout, and the forced logout
 * when the server drops the session. Tests act through the UI, then check the server's demo user
 * (read through demo) and the local AppPrefs held by StandIn.
 */
package id.astro.trader

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import id.astro.trader.stub.DEMO_EMAIL
import id.astro.trader.stub.DEMO_PASSWORD
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    private val standIn = StandIn(storedSession = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Looked up on each access; the !! fails the test if the server has no demo user.
     */
    private val demo get() = standIn.server.state.user(DEMO_EMAIL)!!

    private fun openSettings() {
        compose.waitForText("Posisi Terbuka")
        compose.onNodeWithText("Pengaturan").performClick()
    }

    /** Fills the change-password dialog (old, new, confirm, PIN), then Simpan. */
    private fun submitChange(old: String, new: String, confirm: String, pin: String) {
        val fields = compose.onAllNodes(hasSetTextAction())
        // Replacement rather than input, so the refusal cases can refill the same four fields
        // without clearing them first.
        listOf(old, new, confirm, pin).forEachIndexed { i, v -> fields[i].performTextReplacement(v) }
        compose.onNodeWithText("Simpan").performClick()
    }

    private fun openChangePassword() {
        openSettings()
        compose.onNodeWithText("Keamanan").performClick()
        compose.onNodeWithText("Ubah Sandi").performClick()
        compose.waitForText("Ubah Sandi & PIN")
    }

    @Test
    fun profileShownOnSettingsTab() {
        openSettings()
        compose.waitForText("Demo Trader")
        // Each profile value, including the server's validUntil for the demo user, must appear on
        // the tab.
        for (text in listOf(DEMO_EMAIL, "ASTRO-DEMO-0001", demo.validUntil, "PRO", "user")) compose.waitForText(text)
    }

    @Test
    fun changePasswordAndPinReachServer() {
        openChangePassword()
        submitChange(DEMO_PASSWORD, "baru1234", "baru1234", "4321")
        // Both fields are read under the server's lock so they are checked as one state.
        compose.waitUntil(15_000) { synchronized(standIn.server.state) { demo.password == "baru1234" && demo.pin == "4321" } }
        compose.waitForText("Sandi dan PIN berhasil diubah.")
        // A successful PIN change is also saved to local prefs.
        assertEquals("4321", standIn.prefs.authPin)
    }

    @Test
    fun changePasswordRefusals() {
        openChangePassword()
        // Each pair holds the four field values and the error text that must appear after
        // submitting them on the same dialog.
        val cases = listOf(
            listOf("", "baru1234", "baru1234", "") to "Sandi lama wajib diisi.",
            listOf(DEMO_PASSWORD, "abc", "abc", "") to "Sandi baru minimal 6 karakter.",
            listOf(DEMO_PASSWORD, "", "", "12") to "PIN harus tepat 4 digit angka.",
            listOf(DEMO_PASSWORD, "", "", "") to "Isi sandi baru atau PIN baru.",
            // The server's refusal of a wrong old password keeps the session.
            listOf("salah-sandi", "baru1234", "baru1234", "") to "Sandi lama salah.",
        )
        for ((fields, error) in cases) {
            submitChange(fields[0], fields[1], fields[2], fields[3])
            compose.waitForText(error)
        }
        // None of the attempts may have changed the demo user or dropped the stored session token.
        assertEquals(DEMO_PASSWORD, demo.password)
        assertEquals("", demo.pin)
        assertEquals("stored-session", standIn.prefs.sessionToken)
    }

    @Test
    fun pinLockGuardsNextStart() {
        // A PIN is set in prefs first, so the lockscreen has one to check against.
        standIn.prefs.authPin = "4321"
        openSettings()
        compose.onNodeWithText("Keamanan").performClick()
        compose.onNodeWithText("Lockscreen PIN").performClick()
        compose.waitUntil(5_000) { standIn.prefs.lockscreenEnabled }
        // A fresh start: the old activity (and its view model) goes, a new one opens.
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("masukkan PIN 4 digit", substring = true)
            "1234".forEach { compose.onNodeWithText(it.toString()).performClick() }
            compose.waitForText("PIN salah, coba lagi.")
            "4321".forEach { compose.onNodeWithText(it.toString()).performClick() }
            compose.waitForText("Posisi Terbuka")
        }
    }

    @Test
    fun pinLockAfterTimeAway() {
        standIn.prefs.authPin = "4321"
        compose.waitForText("Posisi Terbuka")
        // Enabled through the view model on the main thread, skipping the settings UI.
        compose.runOnUiThread { compose.vm.setLockscreenEnabled(true) }
        val scenario = compose.activityRule.scenario
        // Away for less than the timeout (5 minutes by default): the dashboard stays.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Posisi Terbuka")
        assertTrue(compose.onAllNodes(hasText("masukkan PIN 4 digit", substring = true)).fetchSemanticsNodes().isEmpty())
        // Away past it: the PIN screen.
        scenario.moveToState(Lifecycle.State.CREATED)
        // Robolectric's SystemClock moves its clock to 300,000 ms past the current elapsed time,
        // so the resume counts as five minutes away.
        SystemClock.setCurrentTimeMillis(SystemClock.elapsedRealtime() + 5 * 60_000L)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("masukkan PIN 4 digit", substring = true)
    }

    @Test
    fun avatarFromPickerIsKept() {
        // A 4 by 4 PNG encoded in memory, served by the content resolver under uri as the picked
        // file.
        val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://id.astro.trader.test/avatar.png")
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        openSettings()
        // Before a photo is chosen, the avatar shows the initial D.
        compose.waitForText("D")
        compose.onNodeWithText("Ganti Foto").performClick()
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Answers the picker's GET_CONTENT request with uri as the chosen file.
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForText("Foto profil disimpan di perangkat ini.")
        // The stored avatar must be the Base64 of exactly the picked bytes, with no line breaks.
        assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), standIn.prefs.avatarB64)
        // The photo takes the place of the initial.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("D")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun logoutReturnsToLogin() {
        openSettings()
        compose.onNodeWithText("Keluar").performScrollTo().performClick()
        compose.waitForText("Masuk dengan akun lisensi Anda")
        assertEquals("", standIn.prefs.sessionToken)
    }

    @Test
    fun rejectedSessionForcesLogout() {
        compose.waitForText("Posisi Terbuka")
        // Clearing the server's sessions makes the stored token invalid for the next call.
        synchronized(standIn.server.state) { standIn.server.state.sessions.clear() }
        // The next status poll (or a load still in flight) is refused.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        compose.waitForText("Sesi berakhir. Silakan login kembali.")
        compose.waitForText("Masuk dengan akun lisensi Anda")
        assertTrue(standIn.prefs.sessionToken.isEmpty())
    }
}
