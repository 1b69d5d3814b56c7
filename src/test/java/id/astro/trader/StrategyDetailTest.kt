/*
 * Runs MainActivity under Robolectric against the StandIn server with a stored session, so the app
 * opens signed in. The test taps the tile showing the first strategy's role and waits until the
 * view model holds that strategy's detail. It then checks the modal's content and closes it with
 * the dialog's ✕. Finally it waits until both the view-model field and the modal's text are gone.
 */
package id.astro.trader

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StrategyDetailTest {
    private val standIn = StandIn(storedSession = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val state get() = standIn.server.state

    @Test
    fun agentCardOpensStrategyDetailAndCloses() {
        compose.waitForText("Agen Trading")
        val strategy = synchronized(state) { state.strategies.first() }
        // The tile shows the agent's role.
        compose.waitForText(strategy.role)
        compose.onAllNodes(hasText(strategy.role))[0].performScrollTo().performClick()
        compose.waitUntil(15_000) { compose.waitForIdle(); compose.vm.state.strategyDetail != null }
        // The modal lists the stand-in's detail checks for that strategy (Breakout is not in the strategy list).
        compose.waitForText("Cek Indikator")
        compose.waitForText("Breakout ${strategy.param("lookback").toInt()}")
        compose.onNode(hasText("✕") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(15_000) { compose.vm.state.strategyDetailFor == null }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Cek Indikator")).fetchSemanticsNodes().isEmpty() }
    }
}
