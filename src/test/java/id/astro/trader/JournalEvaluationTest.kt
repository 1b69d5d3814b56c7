/*
 * Exercises the Jurnal and Evaluasi tabs against the StandIn server. It checks trade counts for
 * two journal periods, approving, rejecting and undoing learning proposals, and the auto-learn
 * switch. Each test reaches its tab through open, then checks both the text on screen and the
 * server state the click should have changed, reading that state under its lock.
 */
package id.astro.trader

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import id.astro.trader.stub.Proposal
import id.astro.trader.stub.nowSec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JournalEvaluationTest {
    private val standIn = StandIn(storedSession = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val state get() = standIn.server.state

    /**
     * Waits for the Pengaturan label so the tab bar is shown before clicking the requested tab.
     */
    private fun open(tab: String) {
        compose.waitForText("Pengaturan")
        compose.onNodeWithText(tab).performClick()
    }

    @Test
    fun journalShowsTradesOfTheChosenPeriod() {
        open("Jurnal")
        // Expected counts come from the server's own period filter at the current time, so the
        // heading must match whatever the seeded trades give.
        val today = synchronized(state) { state.tradesIn("today", nowSec()).size }
        val all = synchronized(state) { state.tradesIn("all", nowSec()).size }
        compose.waitForText("Riwayat Trade ($today)")
        compose.onNodeWithText("Semua Riwayat").performScrollTo().performClick()
        compose.waitForText("Riwayat Trade ($all)")
    }

    @Test
    fun evaluationShowsRowsAndProposalActionsReachServer() {
        // A second pending proposal, so reject has one whatever the seeded lessons give.
        synchronized(state) {
            state.proposals.add(Proposal("prop-t", "", "Uji spread", "Spread lebar.", "risk", "max_spread", 1.0, 1.5, null, emptyList(), "lesson", nowSec(), "pending"))
        }
        open("Evaluasi")
        compose.waitForText("Per Jam")
        compose.waitForText("Setujui")
        // Taken before clicking, on the premise that the first Setujui button belongs to the first
        // pending proposal in the server's list; the wait below watches that object's status.
        val pending = synchronized(state) { state.proposals.first { it.status == "pending" } }
        compose.onAllNodes(hasText("Setujui"))[0].performScrollTo().performClick()
        compose.waitUntil(15_000) { pending.status == "applied" }
        compose.waitForText("Usulan disetujui dan diterapkan.")

        // After the approval, the next pending proposal is the one the first Tolak button is
        // expected to reject.
        val next = synchronized(state) { state.proposals.first { it.status == "pending" } }
        compose.onAllNodes(hasText("Tolak"))[0].performScrollTo().performClick()
        compose.waitUntil(15_000) { next.status == "rejected" }
        compose.waitForText("Usulan ditolak.")

        compose.onAllNodes(hasText("Batalkan"))[0].performScrollTo().performClick()
        // Batalkan undoes an applied change; the wait holds until exactly one proposal on the
        // server is still applied.
        compose.waitUntil(15_000) { state.proposals.count { it.status == "applied" } == 1 }
        compose.waitForText("Perubahan dikembalikan seperti semula.")
        assertEquals(4, state.audit.size)
    }

    @Test
    fun autoLearnSwitchReachesServerAndShowsMessage() {
        open("Evaluasi")
        compose.waitForText("Pembelajaran Otomatis")
        // The switch shows ON until the stand-in's auto-learn value (off) arrives.
        val switch = compose.onNode(isToggleable())
        // assertIsOff throws while the switch is on, so runCatching turns it into a condition that
        // can be polled.
        compose.waitUntil(15_000) { runCatching { switch.assertIsOff() }.isSuccess }
        switch.performScrollTo().performClick()
        compose.waitUntil(15_000) { state.autoLearn }
        compose.waitForText("Pembelajaran otomatis ON", substring = true)
        compose.onNodeWithText("✕").performClick()
        compose.waitUntil { compose.onAllNodes(hasText("Pembelajaran otomatis ON", substring = true)).fetchSemanticsNodes().isEmpty() }
        assertTrue(state.autoLearn)
    }
}
