package id.astro.trader.ui.components

import androidx.compose.ui.graphics.Color
import id.astro.trader.data.AgentOverlay
import id.astro.trader.data.DashboardState
import id.astro.trader.data.brokerZone
import id.astro.trader.data.currencySymbol
import id.astro.trader.data.normalizeCurrencyCode
import id.astro.trader.data.signedMoney
import id.astro.trader.ui.theme.AstroColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

private fun volatilityLegend(o: AgentOverlay): List<Triple<String, Color, Int>> {
    val v = o.volatility
    // Entry is allowed only when both ATR and spread pass. The reason line lists just the checks
    // that failed.
    val ok = v.atrOk && v.spreadOk
    val okColor = if (ok) AstroColors.green else AstroColors.red
    val why: Pair<String, Color> = if (ok) "Agen mengizinkan entry — ATR dan spread di dalam batas" to AstroColors.muted
                   else "Agen menahan: ".plus(
                           listOfNotNull(
                               if (!v.atrOk) "ATR ${fmt(v.atr)} di luar batas ${fmt(v.atrMin)}–${fmt(v.atrMax)}" else null,
                               if (!v.spreadOk) "spread ${fmt(v.spread)} > batas ${fmt(v.maxSpread)}" else null,
                           ).joinToString(" · ")
                       ) to AstroColors.muted
    return listOf(
        Triple(if (ok) "Volatilitas: lolos" else "Volatilitas: menahan", okColor, 1),
        Triple("ATR M5 ${fmt(v.atr)} (batas ${fmt(v.atrMin)}–${fmt(v.atrMax)}) · spread ${fmt(v.spread)} (batas ${fmt(v.maxSpread)})", AstroColors.text, 1),
        Triple(why.first, why.second, 1),
    )
}

private fun probabilityLegend(o: AgentOverlay): List<Triple<String, Color, Int>> {
    val p = o.probability
    val hdr: Pair<String, Color>
    if (p.consensus) {
        val agrees = p.analysts.count { it.verdict == "agree" }
        // The count is shown out of a fixed 4. A null confidence leaves empty parentheses.
        hdr = "Probabilitas: $agrees/4 analis sepakat ${p.direction} (${p.confidence ?: ""})" to
            (if (p.direction == "SELL") AstroColors.red else AstroColors.green)
    } else {
        hdr = "Probabilitas: tidak sepakat" to AstroColors.red
    }
    val verdicts = p.analysts.joinToString(" · ") {
        "${it.role}: " + when (it.verdict) {
            "agree" -> if (it.direction.isNotBlank()) "setuju ${it.direction}" else "setuju"
            "reject" -> "menolak"
            else -> "menunggu"
        }
    }
    val score = "Skor BUY ${p.scoreUp} / SELL ${p.scoreDown} (butuh ≥ ${p.minScore}, selisih ≥ ${p.minGap})"
    return listOf(
        Triple(hdr.first, hdr.second, 1),
        Triple(verdicts.ifBlank { "Belum ada vonis analis" }, AstroColors.text, 1),
        Triple(score, AstroColors.text, 1),
    )
}

private fun supervisorLegend(o: AgentOverlay): List<Triple<String, Color, Int>> {
    val s = o.supervisor
    val hdr: Pair<String, Color> = when (s.verdict) {
        "agree" -> "ACC ${s.direction}" to (if (s.direction == "SELL") AstroColors.red else AstroColors.green)
        "reject" -> "MENAHAN" to AstroColors.red
        else -> "menunggu" to AstroColors.muted
    }
    // Only failing gates are listed, each with its role and detail.
    val blocked = s.gates.filter { !it.ok }
    val gates = if (blocked.isEmpty()) "Semua gerbang lolos" to AstroColors.green
        else "Menahan: " + blocked.joinToString(" · ") { "${it.role} — ${it.detail}" } to AstroColors.text
    return listOf(
        Triple("Supervisor: ${hdr.first}", hdr.second, 1),
        Triple(gates.first, gates.second, 1),
        Triple("Skor BUY ${s.scoreUp} / SELL ${s.scoreDown} (ambang ${s.minScore}, selisih ≥ ${s.minGap})", AstroColors.text, 1),
    )
}

private fun executorLegend(o: AgentOverlay, st: DashboardState): List<Triple<String, Color, Int>> {
    val e = o.executor
    return when (e.state) {
        "in_position" -> {
            // A null floating P/L is shown as zero.
            val floating = st.tradePnl
            listOf(
                Triple("Eksekutor: posisi ${st.tradeSide} terbuka @ ${st.entry}" +
                    if (st.tradeStrategy.isNotBlank()) " · ${st.tradeStrategy}" else "", AstroColors.text, 1),
                Triple("SL ${st.sl} · TP ${st.tp}", AstroColors.text, 1),
                Triple("Floating ${compactMoney(floating ?: 0.0, st.currency)}", AstroColors.text, 1),
            )
        }
        "ready" -> listOf(
            Triple("Eksekutor: siap mengeksekusi ${e.direction} — perintah Supervisor sudah ACC", AstroColors.green, 1),
            Triple(e.plannedBuy?.let { "Rencana BUY: entry ${fmt(it.entry)} · SL ${fmt(it.sl)} · TP ${fmt(it.tp)}" } ?: "Rencana BUY: belum ada data", AstroColors.text, 1),
            Triple(e.plannedSell?.let { "Rencana SELL: entry ${fmt(it.entry)} · SL ${fmt(it.sl)} · TP ${fmt(it.tp)}" } ?: "Rencana SELL: belum ada data", AstroColors.text, 1),
        )
        else -> listOf(
            Triple("Eksekutor: siaga — menunggu perintah Supervisor", AstroColors.muted, 1),
            Triple(e.plannedBuy?.let { "Rencana BUY: entry ${fmt(it.entry)} · SL ${fmt(it.sl)} · TP ${fmt(it.tp)}" } ?: "Rencana BUY: belum ada data", AstroColors.text, 1),
            Triple(e.plannedSell?.let { "Rencana SELL: entry ${fmt(it.entry)} · SL ${fmt(it.sl)} · TP ${fmt(it.tp)}" } ?: "Rencana SELL: belum ada data", AstroColors.text, 1),
        )
    }
}

private fun evaluatorLegend(o: AgentOverlay): List<Triple<String, Color, Int>> {
    val ev = o.evaluator
    // Zero gets a plus sign as well, e.g. "+0.00".
    val pnl = ev.pnl.let { if (it >= 0.0) "+${fmt(it)}" else fmt(it) }
    return listOf(
        Triple(
            "Evaluator: mereview ${ev.closedToday} trade hari ini (${ev.wins} menang · ${ev.losses} kalah · P/L $pnl)",
            AstroColors.text, 1,
        ),
        Triple(
            (ev.summary.ifBlank { "Belum ada pelajaran — tidak ada data trade untuk direview." }),
            AstroColors.muted, 2,
        ),
    )
}

/**
 * With no offset given, 120 minutes is used. A null timestamp shows a dash.
 */
private fun fmtTime(tsMs: Long?, brokerOffsetMin: Int = 120): String {
    if (tsMs == null) return "—"
    val f = SimpleDateFormat("HH:mm", Locale.US)
    // Show the broker's clock (offset), not the phone's device time.
    f.timeZone = brokerZone(brokerOffsetMin)
    return f.format(Date(tsMs))
}

private fun fmtMinutes(m: Double?): String {
    if (m == null) return "—"
    // Rounds before splitting, so 135.4 gives "2 jam 15 mnt". Negative values stay in minutes.
    val mi = m.roundToInt()
    return if (mi >= 60) "${mi / 60} jam ${mi % 60} mnt" else "$mi mnt"
}

/**
 * Locale.US keeps a dot decimal separator whatever the device locale.
 */
fun fmt(v: Double): String = String.format(Locale.US, "%.2f", v)

/**
 * Works out the display-currency-per-USD rate from the open trade: e.g. lot "0,10" gives 10 units,
 * a BUY from 2000.00 to 2005.00 gives 50 USD, and a shown P/L of 800000 gives a rate of 16000. USD
 * always gets 1.0.
 */
private fun impliedFxRate(state: DashboardState, livePrice: Double, lastRate: Double): Double {
    if (normalizeCurrencyCode(state.currency) == "USD") return 1.0
    // Without an open trade or positive prices there is nothing to derive from, so the previous
    // rate is kept.
    if (state.noTrade || state.entryPrice <= 0.0 || livePrice <= 0.0) return lastRate
    // The comma is turned into a dot so a decimal comma still parses; an unparseable lot counts as
    // 0.01.
    val lotSize = (state.lot.replace(',', '.').toDoubleOrNull() ?: 0.01) * 100.0
    val direction = if (state.tradeSide.equals("SELL", true)) -1.0 else 1.0
    val usdPnl = (livePrice - state.entryPrice) * direction * lotSize
    val displayedPnl = state.tradePnl ?: return lastRate
    // A zero on either side would give a zero or infinite rate, so the last rate is kept.
    if (usdPnl == 0.0 || displayedPnl == 0.0) return lastRate
    val rate = displayedPnl / usdPnl
    // A zero, negative or NaN ratio falls back to the last rate.
    return rate.takeIf { it > 0.0 } ?: lastRate
}

/**
 * Under 1000 this defers to signedMoney; larger amounts become thousands, e.g. 12345 gives "+",
 * the symbol, then "12K".
 */
private fun compactMoney(value: Double, currency: String): String {
    val absolute = abs(value)
    if (absolute < 1_000.0) return signedMoney(value, currency)
    val symbol = currencySymbol(currency)
    val sign = if (value >= 0.0) "+" else "-"
    val suffix = if (normalizeCurrencyCode(currency) == "IDR") 'K' else 'M'
    val rounded = (absolute / 1_000.0).roundToInt()
    // The check runs after rounding, so 999600 rounds to 1000 and moves on to millions, shown as
    // "1M".
    if (rounded < 1_000) return "${sign}$symbol${rounded}K"
    // IDR uses a comma as the decimal separator.
    val millions = String.format(Locale.US, "%.1f", absolute / 1_000_000.0)
        .replace('.', if (suffix == 'K') ',' else '.')
        .removeSuffix("${if (suffix == 'K') ',' else '.'}0")
    return "$sign$symbol${millions}M"
}
