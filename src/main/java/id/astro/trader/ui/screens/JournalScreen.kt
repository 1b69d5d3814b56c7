/*
 * Draws the journal tab from one JournalState: a header with the period label, a row of period
 * chips, then a scrolling stack of cards for metrics, trade history, per-strategy results and fund
 * transactions. Values arrive as ready strings and flags, so the only formatting done here is the
 * transaction amount through money. A chip tap only calls onSelectPeriod with the period key and
 * label, and new data reaches the screen only as a new JournalState. While loading is true, a
 * progress bar shows under the chips. The small text helpers at the end are internal so other
 * screens can use the same styles.
 */
package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.DefaultPeriods
import id.astro.trader.data.JournalState
import id.astro.trader.data.JournalTrade
import id.astro.trader.data.money
import id.astro.trader.ui.components.AstroCard
import id.astro.trader.ui.components.DefinitionRow
import id.astro.trader.ui.components.PageHeader
import id.astro.trader.ui.theme.AstroColors

/** Tab Jurnal: pilihan periode, statistik, daftar trade, statistik per strategi, dana. */
@Composable
fun JournalScreen(journal: JournalState, loading: Boolean, onSelectPeriod: (String, String) -> Unit) {
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        PageHeader("Jurnal", journal.periodLabel)
        PeriodChips(journal.period, loading, onSelectPeriod)
        // weight(1f) gives this column whatever height the header and chips leave, and the scroll
        // sits inside it, so the header and chips stay fixed while the cards scroll.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AstroCard {
                SectionTitle("Statistik")
                val m = journal.metrics
                DefinitionRow("P/L Hari Ini", journal.equityLabel)
                DefinitionRow("Profit Factor", m.profitFactor)
                DefinitionRow("Win Rate", m.winRate)
                DefinitionRow("Avg RR", m.avgRr)
                DefinitionRow("Expectancy", m.expectancy)
                DefinitionRow("Max Drawdown", m.maxDrawdown)
                DefinitionRow("Recovery Factor", m.recoveryFactor)
            }
            AstroCard {
                SectionTitle("Riwayat Trade (${journal.trades.size})")
                // No else is needed: on an empty list the message shows and the forEach below
                // draws nothing.
                if (journal.trades.isEmpty()) EmptyText("Belum ada trade pada periode ini.")
                journal.trades.forEach { TradeRow(it) }
            }
            AstroCard {
                SectionTitle("Statistik Strategi")
                if (journal.strategyStats.isEmpty()) EmptyText("Belum ada data strategi.")
                journal.strategyStats.forEach { s ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                        Text(s.strategy, Modifier.weight(1f), color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // The colour comes from the netPositive flag, not from reading the sign of
                        // the net string.
                        Text(s.net, color = if (s.netPositive) AstroColors.green else AstroColors.red, fontSize = 12.sp)
                    }
                    // Joins the remaining per-strategy figures into one muted line, such as "12
                    // trade · WR 58% · PF 1.4 · RR 1.2".
                    SmallText("${s.trades} trade · WR ${s.winrate} · PF ${s.pf} · RR ${s.rr}")
                }
            }
            AstroCard {
                SectionTitle("Dana")
                // A blank note draws nothing, so the card can start directly with the
                // transactions.
                if (journal.fundsNote.isNotBlank()) SmallText(journal.fundsNote)
                if (journal.transactions.isEmpty()) EmptyText("Belum ada transaksi dana.")
                journal.transactions.forEach { t ->
                    // Warna mengikuti jenisnya: penarikan merah walau nominalnya positif.
                    val withdraw = t.type.contains("withdraw", ignoreCase = true)
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                        Text("${t.type} · ${t.date}", Modifier.weight(1f), color = AstroColors.text, fontSize = 12.sp)
                        // The withdraw test is a case-insensitive substring match, so types like
                        // "Withdrawal" or "WITHDRAW_FEE" show red and every other type, such as
                        // "deposit", shows green.
                        Text(money(t.amount, t.currency), color = if (withdraw) AstroColors.red else AstroColors.green, fontSize = 12.sp)
                    }
                    if (t.note.isNotBlank()) SmallText(t.note)
                }
            }
        }
    }
}

/**
 * One trade as a bold header with number, side, symbol and P/L, a muted detail line, and the exit
 * reason only when it is not blank.
 */
@Composable
private fun TradeRow(t: JournalTrade) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row {
            Text("#${t.no} ${t.side} ${t.symbol}", Modifier.weight(1f), color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // As with strategies, the P/L colour follows pnlPositive rather than the text of pnl.
            Text(t.pnl, color = if (t.pnlPositive) AstroColors.green else AstroColors.red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        SmallText("${t.time} · ${t.strategy} · ${t.entry} → ${t.exit} · lot ${t.lot} · ${t.duration}")
        if (t.exitReason.isNotBlank()) SmallText(t.exitReason)
    }
}

/** Pilihan periode dari DefaultPeriods; dipakai Jurnal dan Evaluasi. */
@Composable
internal fun PeriodChips(selected: String, loading: Boolean, onSelectPeriod: (String, String) -> Unit) {
    // The row scrolls sideways, so chips wider than the screen stay reachable.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        DefaultPeriods.forEach { p ->
            val on = p.key == selected
            Text(
                p.label,
                color = if (on) Color.Black else AstroColors.muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (on) AstroColors.gold else AstroColors.Input)
                    .border(1.dp, AstroColors.border, RoundedCornerShape(9.dp))
                    .clickable { onSelectPeriod(p.key, p.label) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
    Spacer(Modifier.height(4.dp))
    // The bar shows only while loading and sits under the chips, outside the scrolling area.
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = AstroColors.gold, trackColor = AstroColors.Input)
}

/**
 * Gold bold heading used at the top of each card.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(text, color = AstroColors.gold, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp))
}

/**
 * Muted 11sp text for secondary lines; callers may pass another colour.
 */
@Composable
internal fun SmallText(text: String, color: Color = AstroColors.muted) {
    Text(text, color = color, fontSize = 11.sp)
}

/**
 * Dimmed 12sp text shown when a list is empty.
 */
@Composable
internal fun EmptyText(text: String) {
    Text(text, color = AstroColors.mutedDim, fontSize = 12.sp)
}
