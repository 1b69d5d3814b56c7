/*
 * Logs in from the login screen, which appears because StandIn here holds no stored session. It
 * uses the demo email with either the demo password or a wrong one, then checks the screen reached
 * and the session token kept in prefs.
 */
package id.astro.trader

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import id.astro.trader.stub.DEMO_EMAIL
import id.astro.trader.stub.DEMO_PASSWORD
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val standIn = StandIn()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun logIn(password: String) {
        // The first text field takes the email and the second the password.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(DEMO_EMAIL)
        fields[1].performTextInput(password)
        compose.onNodeWithText("Masuk").performClick()
    }

    @Test
    fun demoAccountLogsInToDashboard() {
        logIn(DEMO_PASSWORD)
        compose.waitForText("Posisi Terbuka")
        // The saved token must be the server's only session.
        assertEquals(standIn.server.state.sessions.keys.single(), standIn.prefs.sessionToken)
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        logIn("salah-sandi")
        compose.waitForText("Email atau password salah.")
        // A refused login leaves the stored token empty.
        assertEquals("", standIn.prefs.sessionToken)
    }
}
