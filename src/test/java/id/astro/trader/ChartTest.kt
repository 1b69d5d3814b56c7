/*
 * Drives the chart screen end to end on MainActivity under Robolectric, against the StandIn
 * server. It opens the chart from the dashboard, checks candles and markers against the server,
 * and taps a trade marker using the same geometry the canvas uses. It then switches indicator
 * layers through the ▾ menu and closes the chart with system back. Server state is read under its
 * own lock because it changes off the test thread; view-model state is read directly after idling.
 */
package id.astro.trader

import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import id.astro.trader.ui.components.fmt
import id.astro.trader.ui.components.markerScreenOffset
import id.astro.trader.ui.components.regimeStateLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChartTest {
    private val standIn = StandIn(storedSession = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs StandIn's setup before the activity launches and its teardown after the
     * activity is gone, so the server and stored session exist for the whole activity lifetime.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val state get() = standIn.server.state

    /** Waits on the view model; idling first lets the main looper hand over finished requests. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    /**
     * Collects matches instead of asserting a single node, so it returns false on none and true on
     * several without throwing.
     */
    private fun has(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun chartShowsCandlesMarkersLayerAndTradeDetailThenCloses() {
        compose.waitForDashboard()
        compose.onNodeWithContentDescription("Chart").performScrollTo().performClick()
        val vm = compose.vm
        // Opens on the executor layer (a position is open) with the stand-in's candles and markers.
        until { vm.state.chartIndicators.strategy == "aries" && vm.state.chartMarkers.isNotEmpty() }
        val last = vm.state.candles.last()
        // Read under the state lock as one pair, so the candle and the trade count come from the
        // same moment. The expected marker count is one more than the size of the server's trades
        // list.
        val (serverOpen, markerCount) = synchronized(state) { state.candles.first { it.time == last.time }.open to state.trades.size + 1 }
        assertEquals(serverOpen, last.open, 0.0)
        assertEquals(markerCount, vm.state.chartMarkers.size)
        compose.waitForText("${vm.state.candles.size} candle · drag & pinch")
        compose.waitForText("O ${fmt(last.open)}")

        // Tap the newest closed trade's marker where the canvas draws it.
        val trade = synchronized(state) { state.trades.last() }
        val marker = vm.state.chartMarkers.first { it.positionId == trade.id }
        val canvas = compose.onNodeWithTag("chartCanvas")
        val size = canvas.fetchSemanticsNode().size
        // Rebuilds the series the canvas draws: the newest 90 candles, with the last close set to
        // the live bid (or kept when the bid is zero or less) and its high and low widened to
        // cover it. With high 10, low 9 and bid 10.5, the last candle becomes close 10.5, high
        // 10.5, low 9. Different inputs to markerScreenOffset would aim the tap away from the
        // drawn marker.
        val candles = vm.state.candles.takeLast(90)
        val live = vm.state.dashboard.bid.takeIf { it > 0.0 } ?: candles.last().close
        val view = candles.dropLast(1) + candles.last().let { it.copy(close = live, high = maxOf(it.high, live), low = minOf(it.low, live)) }
        val offset = markerScreenOffset(
            marker, view, size.width.toFloat(), size.height.toFloat(), vm.state.dashboard, vm.state.chartIndicators,
            vm.state.chartStrategy, vm.state.agentOverlay, 1f, 0f, 0f, true, compose.density,
        )
        assertNotNull(offset)
        canvas.performTouchInput { click(offset!!) }
        until { vm.state.markerDetail?.positionId == trade.id }
        compose.waitForText("${trade.side} · Cheva")
        compose.waitForText("Tertutup · ${trade.closeReason}", substring = true)
        compose.waitForText(fmt(trade.exit))
        // Restricted to dialog descendants so the close glyph matches the one node inside the open
        // detail dialog.
        compose.onNode(hasText("✕") and hasAnyAncestor(isDialog())).performClick()
        until { !has("Tertutup · ", substring = true) }

        // The layer menu asks for another strategy's indicators; Standar shows their latest values.
        assertFalse(has("EMA Fast", substring = true))
        compose.onNodeWithText("▾", substring = true).performClick()
        compose.onNodeWithText("Standar").performClick()
        until { vm.state.chartIndicators.strategy == "standar" }
        compose.waitForText("EMA Fast ${fmt(vm.state.chartIndicators.latestEmaFast!!)}")
        compose.waitForText("RSI ${fmt(vm.state.chartIndicators.latestRsi!!)}")
        // and Cheva's confluence row, a mark for each of its indicators.
        val cheva = vm.state.strategies.first { it.backendKey == "cheva" }
        assertFalse(cheva.indicators.isEmpty())
        cheva.indicators.forEach { ind -> until { has("✓ ${ind.name}") || has("✗ ${ind.name}") } }
        // The Regime layer's first line names the stand-in's regime state.
        compose.onNodeWithText("▾", substring = true).performClick()
        compose.onNode(hasText("Regime") and hasAnyAncestor(isPopup())).performClick()
        // Holds until the overlay's regime state maps to a label other than "menunggu data" and
        // that label is on screen.
        until { regimeStateLabel(vm.state.agentOverlay?.regime?.state.orEmpty()).let { it != "menunggu data" && has("Regime: $it") } }
        // Teknikal lists Cheva's strategies; one switched off on the server reads "Nonaktif" in its dialog.
        synchronized(state) { state.strategy("cheva")!!.config["pullback_enabled"] = false }
        compose.onNodeWithText("▾", substring = true).performClick()
        compose.onNode(hasText("Teknikal") and hasAnyAncestor(isPopup())).performClick()
        until { vm.state.agentOverlay?.technical?.strategies?.firstOrNull { it.id == "pullback" }?.state == "disabled" && has("Pullback") }
        compose.onNodeWithText("Pullback").performClick()
        until { compose.onAllNodes(hasText("Nonaktif") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("✕") and hasAnyAncestor(isDialog())).performClick()

        // The system back closes the chart.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        until { !vm.state.chartVisible && !has("drag & pinch", substring = true) }
    }
}
