package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.NewsItem
import id.astro.trader.data.RiskConfig
import id.astro.trader.data.money
import id.astro.trader.ui.components.AstroToggle
import id.astro.trader.ui.components.LabeledValueField
import id.astro.trader.ui.icons.AstroIcons
import id.astro.trader.ui.theme.AstroColors

/**
 * Tab "Global Risk": risk-per-trade, daily loss/target ($ di-hitung dari % × equity),
 * max trade, cooldown, guard, lot size, tombol Simpan/Reset, filter berita (toggle + list).
 */
@Composable
private fun RiskTabContent(
    risk: RiskConfig,
    currency: String,
    tradesToday: Int?,
    maxTradesPerDay: Int?,
    newsMonitoredCount: Int?,
    formState: MutableState<RiskConfig>,
    onSaveRisk: (RiskConfig) -> Unit,
    onResetRisk: () -> Unit,
    onToggleNews: (Boolean) -> Unit,
    news: List<NewsItem>,
) {
    // Edits are written into the caller's formState, so they survive recomposition and the caller
    // can read them. The risk parameter holds the saved config and is never changed here.
    var form by formState

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(AstroIcons.gear, null, Modifier.size(13.dp), tint = AstroColors.textStrong)
            Spacer(Modifier.width(5.dp))
            Text("Global Risk", color = AstroColors.textStrong, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(9.dp))

        // Baris 1 – global risk-per-trade + daily loss/target (%)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            LabeledValueField("Risk / Trade (%)", form.riskPerTrade, { form = form.copy(riskPerTrade = it) }, Modifier.weight(1f))
            LabeledValueField("Daily Loss (%)", form.dailyLoss, { form = form.copy(dailyLoss = it) }, Modifier.weight(1f))
            LabeledValueField("Daily Target (%)", form.dailyTarget, { form = form.copy(dailyTarget = it) }, Modifier.weight(1f))
        }
        Spacer(Modifier.height(5.dp))
        val dlPct = form.dailyLoss.ifBlank { "-" }
        // The dollar amounts come from the saved risk, not from form, so they do not follow an
        // unsaved percent edit. The percent labels beside them show the form value, or "-" when
        // blank.
        val dlUsd = risk.dailyLossUsd.money(currency)
        val dtPct = form.dailyTarget.ifBlank { "-" }
        val dtUsd = risk.dailyTargetUsd.money(currency)
        Text(
            "Daily Loss $dlPct% · $dlUsd   ·   Daily Target $dtPct% · $dtUsd  (dari equity)",
            color = AstroColors.muted, fontSize = 10.5.sp,
        )
        Spacer(Modifier.height(7.dp))
        DividerLine()
        Spacer(Modifier.height(7.dp))

        // Baris 2 – max trade, cooldown, guard
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            LabeledValueField("Max Trades / Day", form.maxTrades, { form = form.copy(maxTrades = it) }, Modifier.weight(1f))
            LabeledValueField("Cooldown Close (s)", form.cooldownClose, { form = form.copy(cooldownClose = it) }, Modifier.weight(1f))
            LabeledValueField("Guard Re-entry (min)", form.guardReentry, { form = form.copy(guardReentry = it) }, Modifier.weight(1f))
        }
        Spacer(Modifier.height(5.dp))
        val todayLabel = tradesToday?.toString() ?: "-"
        // The caller's maxTradesPerDay wins. Otherwise the saved risk.maxTrades is used, not the
        // form field, so an unsaved edit does not change this label. A blank value shows "-".
        val maxLabel = maxTradesPerDay?.toString() ?: risk.maxTrades.ifBlank { "-" }
        Text("Trade hari ini: $todayLabel / $maxLabel", color = AstroColors.muted, fontSize = 10.5.sp)
        Spacer(Modifier.height(7.dp))
        DividerLine()
        Spacer(Modifier.height(7.dp))

        // Baris 3 – lot size, max spread, guard break; lalu tombol Simpan + Reset
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            LabeledValueField("Lot Size (XAU)", form.lotSize, { form = form.copy(lotSize = it) }, Modifier.weight(1f))
            LabeledValueField("Max Spread (XAU)", form.maxSpread, { form = form.copy(maxSpread = it) }, Modifier.weight(1f))
            LabeledValueField("Guard Break (xATR)", form.guardBreak, { form = form.copy(guardBreak = it) }, Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(
                Modifier.weight(1f).height(37.dp).clip(RoundedCornerShape(8.dp))
                    .background(Brush.horizontalGradient(listOf(Color(0xFFF7C64D), Color(0xFFF0B43A))))
                    .clickable { onSaveRisk(form) },
                contentAlignment = Alignment.Center,
            ) {
                Text("\uD83D\uDCBE Simpan Global Risk", color = Color(0xFF1A1200), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Box(
                Modifier.width(92.dp).height(37.dp).clip(RoundedCornerShape(8.dp))
                    .border(1.dp, AstroColors.border, RoundedCornerShape(8.dp))
                    .clickable { onResetRisk() },
                contentAlignment = Alignment.Center,
            ) { Text("Reset", color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }

        Spacer(Modifier.height(11.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF2A3038)))
        Spacer(Modifier.height(8.dp))

        // ── Filter berita ────────────────────────────────────────────
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("\uD83D\uDCF0 Filter Berita", color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Switching the toggle sets newsFilter and newsMonitor to the same value. It then
            // calls onToggleNews straight away, without waiting for Simpan, while the other fields
            // only leave this screen through onSaveRisk.
            AstroToggle(form.newsFilter, {
                // Kedua flag berita di-set bersamaan
                form = form.copy(newsFilter = it, newsMonitor = it)
                onToggleNews(it)
            })
        }
        Spacer(Modifier.height(5.dp))
        // The status follows form.newsFilter, so it changes as soon as the toggle is switched. A
        // missing count shows "-".
        val filterStatus = if (form.newsFilter) {
            val n = newsMonitoredCount?.let { "$it" } ?: "-"
            "Pemantauan berita aktif · $n berita sedang dipantau"
        } else "Pemantauan berita nonaktif"
        Text(
            filterStatus,
            color = if (form.newsFilter) AstroColors.green else AstroColors.muted,
            fontSize = 10.5.sp, fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(7.dp))
        // weight(1f) gives the news box the height left in the column. The list inside needs that
        // bounded height to scroll.
        Box(
            Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF0F1216)).border(1.dp, Color(0xFF2A3038), RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // An empty list shows a centred placeholder instead of an empty scroll area.
            if (news.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Tidak ada berita mendatang", color = AstroColors.muted, fontSize = 11.5.sp)
                }
            } else {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    news.forEachIndexed { i, ev ->
                        NewsRow(ev)
                        // A divider goes between rows only. Nothing is drawn after the last item.
                        if (i != news.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF222830)))
                    }
                }
            }
        }
    }
}
