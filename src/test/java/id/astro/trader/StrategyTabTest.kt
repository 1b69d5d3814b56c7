package id.astro.trader

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import id.astro.trader.data.signedMoney
import id.astro.trader.stub.backtestJson
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StrategyTabTest {
    private val standIn = StandIn(storedSession = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val state get() = standIn.server.state

    /** Opens the Strategi tab of the bottom bar, then [subTab] of the screen's own tabs, and lets the
     *  loads finish: a load answered after an action would put older values back. */
    private fun open(subTab: String? = null) {
        compose.waitForText("Pengaturan")
        compose.onNodeWithText("Strategi").performClick()
        compose.waitForText("Strategy & Risk")
        if (subTab != null) compose.onNode(hasText(subTab) and hasAnySibling(hasText("Manajemen Risiko"))).performClick()
        settle()
    }

    /** The node matching [what] right under the label [label], in its column (a card's labels and values are all siblings). */
    private fun under(label: String, what: SemanticsMatcher = hasSetTextAction()): SemanticsNodeInteraction {
        val l = compose.onNodeWithText(label).fetchSemanticsNode()
        val x = l.positionInRoot.x - 1f..l.positionInRoot.x + l.size.width
        val id = compose.onAllNodes(what).fetchSemanticsNodes()
            .filter { it.positionInRoot.x in x && it.positionInRoot.y >= l.positionInRoot.y + l.size.height }
            .minBy { it.positionInRoot.y }.id
        return compose.onNode(SemanticsMatcher("id $id") { it.id == id })
    }

    /** Waits until the app's loads are over: no request reaches the stand-in for 300 ms while the main looper hands
     *  on what came back (the polling loop's delays stand still meanwhile). */
    private fun settle() {
        var ticks = -1L
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            Thread.sleep(300)
            val now = synchronized(state) { state.ticks }
            (now == ticks).also { ticks = now }
        }
    }

    private fun SemanticsNodeInteraction.waitForValue(text: String) =
        compose.waitUntil(15_000) { runCatching { assertTextEquals(text) }.isSuccess }

    @Test
    fun riskSaveAndResetReachServerAndForm() {
        open()
        val maxTrades = under("Max Trades / Day")
        maxTrades.waitForValue("10")
        maxTrades.performTextReplacement("7")
        compose.onNodeWithText("Simpan Global Risk", substring = true).performClick()
        compose.waitUntil(15_000) { synchronized(state) { state.risk["max_trades"] } == 7.0 }
        compose.waitForText("Global Risk disimpan")
        maxTrades.assertTextEquals("7")

        compose.onNodeWithText("Reset").performClick()
        compose.waitUntil(15_000) { synchronized(state) { state.risk["max_trades"] } == 10.0 }
        compose.waitForText("Global Risk direset ke default")
        maxTrades.waitForValue("10")
    }

    @Test
    fun newsFilterSwitchFlipsAndSaves() {
        open()
        compose.waitForText("Filter Berita", substring = true)
        // The switch starts from the stand-in's news filter (GET /news filter_berita, on).
        val switch = compose.onNode(isToggleable())
        compose.waitUntil(15_000) { runCatching { switch.assertIsOn() }.isSuccess }
        switch.performClick()
        switch.assertIsOff()
        compose.waitForText("Pemantauan berita nonaktif")
        compose.waitForText("Global Risk disimpan")
        compose.waitUntil(15_000) { synchronized(state) { !state.newsFilter } }
        // The next news load reads the flag back from the server: it stays off.
        compose.vm.refreshSilently()
        settle()
        switch.assertIsOff()
        switch.performClick()
        compose.waitUntil(15_000) { synchronized(state) { state.newsFilter } }
        switch.assertIsOn()
    }

    @Test
    fun aiSwitchFlipsServerModeAndCard() {
        open("Strategi")
        // An LLM key is stored: the status reads ok.
        compose.waitForText("Status LLM: aktif (tidak ada 2 gagal beruntun) · terakhir ", substring = true)
        val switch = compose.onNode(isToggleable())
        switch.assertIsOn()
        switch.performClick()
        compose.waitUntil(15_000) { synchronized(state) { !state.aiEnabled } }
        compose.waitForText("Rule Base")
        switch.assertIsOff()
    }

    @Test
    fun strategyEditorSavesAndResetsConfig() {
        val st = synchronized(state) { state.strategy("rauza")!! }
        val default = st.param("ema_fast").toInt().toString()
        open("Strategi")
        // Each row shows the agent's role.
        compose.waitForText(st.role)
        compose.onNodeWithText(st.role).performScrollTo().performClick()
        val emaFast = under("ema_fast")
        emaFast.performScrollTo().assertTextEquals(default)
        emaFast.performTextReplacement("30")
        compose.onNodeWithText("Simpan").performScrollTo().performClick()
        compose.waitUntil(15_000) { synchronized(state) { st.config["ema_fast"] } == 30.0 }
        compose.waitForText("Parameter strategi tersimpan.")

        compose.onNodeWithText("Reset").performScrollTo().performClick()
        compose.onNodeWithText("Reset ke default?").assertExists()
        compose.onNode(hasText("Reset") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(15_000) { synchronized(state) { st.config == st.defaults } }
        compose.waitForText("Parameter sudah kembali ke setelan pabrik.")
        emaFast.assertTextEquals(default)

        // Teknikal's editor has a section per strategy: switching Pullback off saves its toggle as a boolean.
        val cheva = synchronized(state) { state.strategy("cheva")!! }
        compose.onNodeWithText(cheva.role).performScrollTo().performClick()
        compose.waitForText("ADX GATE")
        val title = compose.onNodeWithText("Pullback").fetchSemanticsNode().boundsInRoot.center.y
        val id = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - title) }.id
        compose.onNode(SemanticsMatcher("id $id") { it.id == id }).performScrollTo().performClick()
        compose.onNodeWithText("Simpan").performScrollTo().performClick()
        compose.waitUntil(15_000) { synchronized(state) { cheva.config["pullback_enabled"] } == false }
    }

    @Test
    fun backtestShowsServerResult() {
        open("Backtest")
        compose.waitUntil(15_000) { compose.vm.state.strategies.isNotEmpty() }
        // The picker starts on the executor's strategy, shown by its role.
        val name = compose.vm.state.backtest.strategy
        compose.waitForText(synchronized(state) { state.strategy(name)!!.role })
        under("Lot Size").performScrollTo().performTextReplacement("0,1")
        // Every request moves the stand-in's last candle, which the result reads: the backtest must be the only one left.
        settle()
        compose.onNodeWithText("Run Backtest").performScrollTo().performClick()
        compose.waitForText("Hasil Backtest")
        // The other fields keep their defaults, which are the stand-in's too.
        val request = JSONObject().put("strategy", name).put("backtest_params", JSONObject().put("lot_size", 0.1))
        val stats = synchronized(state) { state.backtestJson(request) }.getJSONObject("stats")
        fun stat(label: String, value: String) = under(label, SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).assertTextEquals(value)
        compose.onNode(hasText(signedMoney(stats.getDouble("net_profit"), compose.vm.state.dashboard.currency))
            and hasAnySibling(hasText("Hasil Backtest"))).assertExists()
        stat("Trades", stats.getInt("total_trades").toString())
        stat("Winrate", "%.1f%%".format(Locale.US, stats.getDouble("winrate")))
        stat("PF", if (stats.isNull("profit_factor")) "-" else "%.2f".format(Locale.US, stats.getDouble("profit_factor")))
        stat("Max DD", "%.1f%%".format(Locale.US, stats.getDouble("max_drawdown")))
    }
}
