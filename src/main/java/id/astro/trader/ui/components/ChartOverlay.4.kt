package id.astro.trader.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.AgentOverlay
import id.astro.trader.data.DashboardState
import id.astro.trader.data.brokerTzLabel
import id.astro.trader.ui.theme.AstroColors
import java.util.Locale

@Composable
fun ClosePositionDialog(
    state: DashboardState,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Outside tap, back, the close action and "Batal" all route to onDismiss, so every dismiss
    // path behaves the same.
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
        ModalBox(
            title = "Tutup ${state.tradeSide.uppercase(Locale.US)}" +
                    if (state.tradeStrategy.isBlank()) "" else " \u00b7 ${state.tradeStrategy}",
            accent = if (state.tradeSide.equals("SELL", true)) AstroColors.red else AstroColors.green,
            subtitle = "Posisi masih terbuka \u2014 periksa dulu sebelum menutup",
            onClose  = onDismiss,
        ) {
            LazyColumn(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                item {
                    // Info posisi
                    val t = localText()
                    // A blank tradeSub falls back to the localized no-trade text.
                    DefinitionRow("Status", state.tradeSub.ifBlank { t.noTrade })
                }
                item { DefinitionRow("Entry",           state.tradeState.entry) }
                item { DefinitionRow("Harga sekarang",  state.tradeState.currentPrice) }
                item { DefinitionRow("PnL floating",    state.tradeState.floating) }
                item { DefinitionRow("SL",  state.tradeState.sl) }
                item { DefinitionRow("TP1", state.tradeState.tp1) }
                item { DefinitionRow("TP2", state.tradeState.tp2) }
                item { DefinitionRow("TP3", state.tradeState.tp3) }
            }
            // Text is limited to three lines, so longer wording is cut off.
            AstroText(
                "Konfirmasi penutupan akan memanggil Agent dan masuk ke policy/hard guard/broker execution. Posisi baru tidak dibuka.",
                color = AstroColors.muted, fontSize = 11.sp, maxLines = 3
            )
            Row(Modifier.fillMaxWidth(), Arrangement.End) {
                // tombol Batal di kiri
                AstroButton("Batal",  onDismiss, kind = "ghost")
                Spacer(Modifier.width(8.dp))
                // Konfirmasi merah
                AstroButton("Tutup ${state.tradeSide.uppercase(Locale.US)}",  onConfirm, kind = "danger")
            }
        }
    }
}

// mapping state regime → label manusiawi
fun regimeStateLabel1060(state: String): String = when (state) {
    "trend_up"    -> "TREND NAIK"
    "trend_down"  -> "TREND TURUN"
    "broken_up"   -> "TREND NAIK PUTUS"
    "broken_down" -> "TREND TURUN PUTUS"
    "flat"        -> "FLAT — menunggu tren"
    else          -> "menunggu data"          // state tidak dikenal
}

private fun regimeLegend(o: AgentOverlay): List<Triple<String, Color, Int>> {
    val r = o.regime
    // Unknown states, including "pending", call the label mapper with an empty string, which lands
    // in its else branch and shows "menunggu data". Both broken states are red, the same as
    // trend_down.
    val (stateLabel, stateColor) = when (r.state) {
        "trend_up"    -> regimeStateLabel1060("trend_up") to AstroColors.green
        "trend_down"  -> regimeStateLabel1060("trend_down") to AstroColors.red
        "broken_up"   -> regimeStateLabel1060("broken_up") to AstroColors.red
        "broken_down" -> regimeStateLabel1060("broken_down") to AstroColors.red
        "flat"        -> regimeStateLabel1060("flat") to AstroColors.muted
        else          -> regimeStateLabel1060("") to AstroColors.muted
    }
    // Branch order matters: a non-blank direction wins over the broken and pending texts, so a
    // broken state with a direction set shows only the direction line.
    val flowText = when {
        r.direction.isNotBlank() -> "Arah yang dilihat Regime: ${r.direction}" to AstroColors.text
        r.state == "broken_up" ->
            ("Tren NAIK putus — harga ${fmt(o.price)} di bawah EMA ${r.emaSlowN} ${fmt(r.emaSlow)}" +
             " (selisih EMA ${fmt(r.gap)} masih ≥ ambang ${fmt(r.gapThreshold)})") to AstroColors.text
        r.state == "broken_down" ->
            ("Tren TURUN putus — harga ${fmt(o.price)} di atas EMA ${r.emaSlowN} ${fmt(r.emaSlow)}" +
             " (selisih EMA ${fmt(r.gap)} masih ≥ ambang ${fmt(r.gapThreshold)})") to AstroColors.text
        r.state == "pending" ->
            ("Regime menunggu data ${r.tf}…") to AstroColors.muted
        else -> "Regime belum melihat arah — selisih EMA di bawah ambang" to AstroColors.muted
    }
    val adxText: Pair<String, Color> = if (r.adx != null) {
        // A non-blank adxReading is used as is. Otherwise 25.0 is the cut-off: ADX 25.0 reads
        // "tren kuat" and 24.9 reads "tren lemah".
        val reading = r.adxReading.ifBlank { if (r.adx >= 25.0) "tren kuat" else "tren lemah" }
        "ADX(14) ${r.tf} ${fmt(r.adx)} — $reading" to AstroColors.text
    } else {
        "ADX(14) ${r.tf}: data belum cukup" to AstroColors.muted
    }
    // Always returns four rows in a fixed order: state, EMA pair with gap, flow text, ADX.
    return listOf(
        Triple("Regime: $stateLabel", stateColor, 1),
        Triple(
            "EMA ${r.emaFastN} ${r.tf} ${fmt(r.emaFast)} · EMA ${r.emaSlowN} ${r.tf} ${fmt(r.emaSlow)}" +
            " — selisih ${fmt(r.gap)} (ambang ${fmt(r.gapThreshold)})",
            AstroColors.text, 1
        ),
        Triple(flowText.first, flowText.second, 1),
        Triple(adxText.first, adxText.second, 1)
    )
}

private fun technicalLegend(o: AgentOverlay): List<Triple<String, Color, Int>> {
    val t = o.technical
    // Retest, emabounce, orderblock and meanrev fall back to the raw strategy name. Pullback falls
    // back to the literal "Pullback" instead. Breakout shows no name at all.
    val label = t.strategyLabel.ifBlank { t.strategy }
    val pair = when (t.state) {
        "pullback_up"     -> "sinyal BUY (${t.strategyLabel.ifBlank { "Pullback" }})" to AstroColors.green
        "pullback_down"   -> "sinyal SELL (${t.strategyLabel.ifBlank { "Pullback" }})" to AstroColors.red
        "retest_up"       -> "sinyal BUY (${label})" to AstroColors.green
        "retest_down"     -> "sinyal SELL (${label})" to AstroColors.red
        "emabounce_up"    -> "sinyal BUY (${label})" to AstroColors.green
        "emabounce_down"  -> "sinyal SELL (${label})" to AstroColors.red
        "orderblock_up"   -> "sinyal BUY (${label})" to AstroColors.green
        "orderblock_down" -> "sinyal SELL (${label})" to AstroColors.red
        "meanrev_up"      -> "sinyal BUY (${label})" to AstroColors.green
        "meanrev_down"    -> "sinyal SELL (${label})" to AstroColors.red
        "breakout_up"     -> "sinyal BUY"  to AstroColors.green
        "breakout_down"   -> "sinyal SELL" to AstroColors.red
        "conflict"        -> "menahan — sinyal berlawanan" to AstroColors.red
        "chased_up"       -> "menahan — sudah terkejar"    to AstroColors.red
        "chased_down"     -> "menahan — sudah terkejar"    to AstroColors.red
        "waiting_pullback"-> "menunggu pantulan"           to AstroColors.muted
        "waiting"         -> "menunggu"                   to AstroColors.muted
        else              -> "menunggu data"              to AstroColors.muted
    }
    return listOf(
        Triple("Teknikal: ${pair.first}", pair.second, 1),
        Triple(
            "Harga ${fmt(o.price)} · level atas ${fmt(t.hiPrev)} (jarak ${fmt(t.distToHigh)})" +
            " · level bawah ${fmt(t.loPrev)} (jarak ${fmt(t.distToLow)})",
            AstroColors.text, 1
        )
    )
}

/**
 * The same offset feeds both the time formatter and the zone label, so the clock and its label
 * always agree. It defaults to 120 minutes.
 */
private fun newsLegend(o: AgentOverlay, brokerOffsetMin: Int = 120): List<Triple<String, Color, Int>> {
    val n = o.news
    return if (n.inWindow) {
        // Strength is appended only when it is non-null, so a direction without strength shows no
        // percentage.
        val dir = if (n.direction.isNotBlank()) "arah yang dianalisis: ${n.direction}${if (n.strength != null) " (kekuatan ${n.strength}%)" else ""}" else "arah belum ditentukan"
        // Only a negative minutesTo counts as already released. For example, -12.5 is shown as
        // released 12.5 minutes ago. A null, zero or positive value shows the in-window text.
        val timing  = if (n.minutesTo != null && (n.minutesTo ?: 0.0) < 0)
                        "Berita sudah rilis ${fmtMinutes(-(n.minutesTo ?: 0.0))} lalu" else "Berita sedang dalam jendela pantau"
        listOf(
            Triple("Berita: menganalisis ${n.event}", AstroColors.gold, 1),
            Triple("Rilis ${fmtTime(n.releaseTs, brokerOffsetMin)} ${brokerTzLabel(brokerOffsetMin)} · $dir", AstroColors.text, 1),
            Triple(timing, AstroColors.muted, 1)
        )
    } else {
        // Without nextMinutesTo the calendar is reported as unread, even when nextEvent is set.
        val upcoming = n.nextMinutesTo?.let { "Rilis ${fmtTime(n.nextTs, brokerOffsetMin)} ${brokerTzLabel(brokerOffsetMin)} · sekitar ${fmtMinutes(it)} lagi" } ?: "Kalender berita belum terbaca"
        listOf(
            Triple("Berita: Clear — tidak ada berita High USD saat ini", AstroColors.text, 1),
            Triple(if (n.nextEvent.isNotBlank()) "Berita berikutnya: ${n.nextEvent}" else "Tidak ada berita berikutnya yang dipantau", AstroColors.text, 1),
            Triple(upcoming, AstroColors.muted, 1)
        )
    }
}
