/*
 * Renders the evaluation tab from one EvaluationState snapshot. A fixed header and period chips
 * sit on top, above a scrolling stack of cards: the action message, the auto-learn switch, three
 * grouped stat tables, the trailing-stop audit, lessons, near-miss data, LLM reviews, proposals
 * and the action audit. The screen keeps no state of its own. Every user choice leaves through a
 * callback (a period choice, a proposal id with an action word, the auto-learn flag, or clearing
 * the message), and the screen changes only when the caller passes new state.
 */
package id.astro.trader.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.EvalGroupRow
import id.astro.trader.data.EvaluationState
import id.astro.trader.data.ProposalStatus
import id.astro.trader.data.VirgoProposal
import id.astro.trader.data.evidenceLineText
import id.astro.trader.data.formatR
import id.astro.trader.data.formatRorDash
import id.astro.trader.data.money
import id.astro.trader.ui.components.AstroCard
import id.astro.trader.ui.components.AstroToggle
import id.astro.trader.ui.components.PageHeader
import id.astro.trader.ui.theme.AstroColors

/**
 * Tab Evaluasi: pilihan periode, tabel per jam / sesi / hari, audit TS, pelajaran VIRGO (mendekati
 * terpicu, review LLM), aturan usulan dengan aksi, audit aksi, pembelajaran otomatis.
 */
@Composable
fun EvaluationScreen(
    evaluation: EvaluationState,
    loading: Boolean,
    onSelectPeriod: (String, String) -> Unit,
    onProposalAction: (String, String) -> Unit,
    onAutoLearn: (Boolean) -> Unit,
    onClearMessage: () -> Unit,
) {
    val e = evaluation
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // The subtitle shows the period label supplied in state, not the key passed to the chips.
        PageHeader("Evaluasi", e.periodLabel)
        PeriodChips(e.period, loading, onSelectPeriod)
        // weight(1f) gives the scrolling column only the height left below the header and chips,
        // so those two stay fixed while the cards scroll.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // This card appears only while actionMessage is non-null. actionOk picks green or red
            // for both the border and the text.
            e.actionMessage?.let { msg ->
                AstroCard(border = if (e.actionOk) AstroColors.green else AstroColors.red) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(msg, Modifier.weight(1f), color = if (e.actionOk) AstroColors.green else AstroColors.red, fontSize = 12.sp)
                        // The ✕ only calls onClearMessage; the card disappears once the caller
                        // clears actionMessage in state.
                        Text("✕", Modifier.clickable(onClick = onClearMessage).padding(6.dp), color = AstroColors.muted, fontSize = 14.sp)
                    }
                }
            }
            AstroCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Pembelajaran Otomatis", color = AstroColors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        SmallText("Usulan kuat diterapkan otomatis.")
                    }
                    // The toggle shows autoLearnEnabled and passes the new value straight to
                    // onAutoLearn.
                    AstroToggle(e.autoLearnEnabled, onAutoLearn)
                }
            }
            // The three tables share one layout; only the title and rows differ.
            GroupTable("Per Jam", e.byHour)
            GroupTable("Per Sesi", e.bySession)
            GroupTable("Per Hari", e.byDay)
            AstroCard {
                SectionTitle("Audit Trailing Stop")
                SmallText("Tepat ${e.tsTepat} · Merugikan ${e.tsMerugikan} · Tidak cukup ${e.tsTidakCukup}")
                if (e.tsVerdictRows.isEmpty()) EmptyText("Belum ada data.")
                // Each verdict row shows the trade, side and exit time with the verdict on the
                // right, then a line comparing actual R, counterfactual R and their difference.
                e.tsVerdictRows.forEach { r ->
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                        Text("${r.tradeId} ${r.side} · ${r.exitTime}", Modifier.weight(1f), color = AstroColors.text, fontSize = 12.sp)
                        Text(r.verdict, color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    SmallText("${r.exitReason} · R ${r.actualR.formatRorDash()} / ${r.counterfactualR.formatRorDash()} · selisih ${r.rLostOrSaved.formatRorDash()}")
                    if (r.detail.isNotBlank()) SmallText(r.detail)
                }
            }
            AstroCard {
                SectionTitle("Pelajaran VIRGO")
                SmallText("${e.tradesAnalyzed} trade dianalisis")
                if (e.lessons.isEmpty()) EmptyText("Belum ada pelajaran.")
                // Severity, detail, reason and the no-suggestion reason are each shown only when
                // non-blank, while the evidence line is always shown.
                e.lessons.forEach { l ->
                    Text(l.title, color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                    if (l.severity.isNotBlank()) SmallText(l.severity, AstroColors.gold)
                    if (l.detail.isNotBlank()) SmallText(l.detail, AstroColors.text)
                    if (l.reason.isNotBlank()) SmallText(l.reason)
                    SmallText(evidenceLineText(l.evidenceN, l.medianRImpact, l.avgRImpact))
                    // The suggestion line appears only when the lesson carries a suggestion.
                    l.suggestion?.let { s -> SmallText("${s.paramAgent} ${s.paramKey}: ${s.oldValue} → ${s.newValue} (${s.expectedRPerTrade.formatRorDash()}/trade)", AstroColors.cyan) }
                    if (l.noSuggestionReason.isNotBlank()) SmallText(l.noSuggestionReason)
                }
            }
            // The whole near-miss card is omitted when nearMiss is null.
            e.nearMiss?.let { n ->
                AstroCard {
                    SectionTitle("Mendekati Terpicu")
                    SmallText("${n.nearCount} dari ${n.tradesMeasured} trade terukur · ${money(n.nearPnl, e.currency)}", AstroColors.text)
                    if (n.summaryText.isNotBlank()) SmallText(n.summaryText, AstroColors.text)
                    if (n.tsBestParamKey.isNotBlank()) SmallText("${n.tsBestParamKey} → ${n.tsBestNewValue} (${n.tsBestExpectedR.formatRorDash()}/trade)", AstroColors.cyan)
                    if (n.noSuggestionReason.isNotBlank()) SmallText(n.noSuggestionReason)
                }
            }
            AstroCard {
                SectionTitle("Review LLM")
                SmallText("${e.llmReviewPending} menunggu review")
                // The empty text appears only when both reviews and rules are empty; rules alone
                // still count as content.
                if (e.llmReviews.isEmpty() && e.llmReviewRules.isEmpty()) EmptyText("Belum ada review.")
                e.llmReviews.forEach { r ->
                    Text("${r.tradeId} · ${r.date} · ${r.strategy}", color = AstroColors.textStrong, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    SmallText("${r.mistake} — ${r.cause}", AstroColors.text)
                    SmallText("→ ${r.change}", AstroColors.cyan)
                }
                // Rules follow all individual reviews, each showing its repeat count.
                e.llmReviewRules.forEach { r -> SmallText("Aturan (${r.repeats}×): ${r.change}", AstroColors.gold) }
            }
            AstroCard {
                SectionTitle("Aturan Usulan")
                // A blank proposalsEmptyReason falls back to the default text.
                if (e.proposals.isEmpty()) EmptyText(e.proposalsEmptyReason.ifBlank { "Belum ada usulan." })
                // Every row receives the same actingProposalId, so one in-flight action affects
                // all rows.
                e.proposals.forEach { p -> ProposalRow(p, e.actingProposalId, onProposalAction) }
            }
            AstroCard {
                SectionTitle("Audit Aksi")
                if (e.auditEntries.isEmpty()) EmptyText("Belum ada aksi.")
                e.auditEntries.forEach { a ->
                    SmallText("${a.ts} · ${a.kind} · ${a.param}: ${a.oldValue} → ${a.newValue}", AstroColors.text)
                    if (a.reason.isNotBlank()) SmallText(a.reason)
                }
            }
        }
    }
}

@Composable
private fun GroupTable(title: String, rows: List<EvalGroupRow>) {
    AstroCard {
        SectionTitle(title)
        // The header has seven cells, with a blank first cell over the label column, to match the
        // seven values in each row below.
        val head = listOf("", "Trade", "WR", "Net", "Durasi", "Max Loss", "Avg R")
        // Every cell has weight 1f, so header and data columns line up by equal width. The header
        // is still drawn when rows is empty.
        Row { head.forEach { Text(it, Modifier.weight(1f), color = AstroColors.muted, fontSize = 10.sp) } }
        if (rows.isEmpty()) EmptyText("Belum ada data.")
        rows.forEach { r ->
            Row(Modifier.padding(top = 3.dp)) {
                listOf(r.label, r.trades, r.winrate, r.net, r.duration, r.maxDd, r.avgR).forEach {
                    Text(it, Modifier.weight(1f), color = AstroColors.text, fontSize = 10.sp)
                }
            }
        }
    }
}

@Composable
private fun ProposalRow(p: VirgoProposal, actingId: String?, onAction: (String, String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row {
            // A blank title falls back to paramKey, so the row always has a heading.
            Text(p.title.ifBlank { p.paramKey }, Modifier.weight(1f), color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // Shows the raw enum constant name of the status.
            Text(p.status.name, color = AstroColors.gold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        // A null expectedRPerTrade is shown as "-".
        SmallText("${p.paramAgent} ${p.paramKey}: ${p.oldValue} → ${p.newValue} · ${p.expectedRPerTrade?.formatR() ?: "-"}/trade", AstroColors.cyan)
        if (p.reason.isNotBlank()) SmallText(p.reason)
        // Buttons are enabled only when no proposal is in flight. Once any id is acting, every
        // button in every row is disabled, so a second action cannot start until the caller clears
        // actingProposalId.
        val enabled = actingId == null
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // PENDING offers "apply" and "reject", APPLIED offers "revert", and any other status
            // shows no buttons. The action word is sent together with p.id.
            when (p.status) {
                ProposalStatus.PENDING -> {
                    ProposalButton("Setujui", AstroColors.gold, enabled) { onAction(p.id, "apply") }
                    ProposalButton("Tolak", AstroColors.red, enabled) { onAction(p.id, "reject") }
                }
                ProposalStatus.APPLIED -> ProposalButton("Batalkan", AstroColors.muted, enabled) { onAction(p.id, "revert") }
                else -> {}
            }
            // The processing note shows only on the row whose id matches the acting id.
            if (actingId == p.id) SmallText("Memproses…")
        }
    }
}

@Composable
private fun ProposalButton(text: String, color: Color, enabled: Boolean, onClick: () -> Unit) {
    // A disabled button is drawn at 0.4 alpha, and clickable(enabled = false) ignores taps. clip
    // comes before clickable, so the ripple keeps the rounded shape.
    Text(
        text,
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(RoundedCornerShape(9.dp))
            .border(1.dp, color, RoundedCornerShape(9.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}
