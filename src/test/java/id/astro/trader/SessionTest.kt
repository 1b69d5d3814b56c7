/*
 * With a stored session in StandIn, the app must open straight on the dashboard, shown by the
 * "Posisi Terbuka" text, without passing the login screen.
 */
package id.astro.trader

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandIn(storedSession = true)).around(compose)

    @Test
    fun storedSessionStartsOnDashboard() {
        compose.waitForText("Posisi Terbuka")
    }
}
