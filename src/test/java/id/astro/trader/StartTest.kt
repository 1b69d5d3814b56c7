/*
 * Launches MainActivity under Robolectric without the StandIn rule, so no session token is stored.
 * It checks that the login screen comes first and that tapping Masuk with both fields blank shows
 * the required-fields message.
 */
package id.astro.trader

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnLoginAndRefusesBlankFields() {
        rule.onNodeWithText("Masuk dengan akun lisensi Anda").assertIsDisplayed()
        rule.onNodeWithText("Masuk").performClick()
        rule.onNodeWithText("Akun/email dan password wajib diisi.").assertIsDisplayed()
    }
}
