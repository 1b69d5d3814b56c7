package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.EngineMetrics
import id.astro.trader.data.wibWallToBrokerClock1058
import id.astro.trader.ui.components.AstroCard
import id.astro.trader.ui.components.AstroToggle
import id.astro.trader.ui.theme.AstroColors

/**
 * Defaults render the card with no metrics, AI off and "rule" mode; brokerUtcOffsetMin is in
 * minutes, so 120 means UTC+2.
 */
@Composable
private fun EngineLiveCard(
    metrics: EngineMetrics? = null,
    aiEnabled: Boolean = false,
    onToggleAi: (Boolean) -> Unit = {},
    engineMode: String = "rule",
    brokerUtcOffsetMin: Int = 120,
    newsMonitoredCount: Int? = null,
) {
    AstroCard(padding = 11.dp) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot is green only when metrics exist and report connected; a null metrics
                // object also shows the muted colour.
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (metrics?.connected == true) AstroColors.Green else AstroColors.Muted))
                Spacer(Modifier.width(6.dp))
                // weight(1f) makes the title take the leftover width, which keeps the toggle at
                // the right edge.
                Text("AI Live — Membaca Data Market", modifier = Modifier.weight(1f),
                     color = AstroColors.TextStrong, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                AstroToggle(checked = aiEnabled, onCheckedChange = onToggleAi)
            }
            Spacer(Modifier.height(7.dp))
            // Deskripsi mode engine selalu tampil, terlepas dari status toggle.
            Text(
                text = engineDescription1058(engineMode),
                color = AstroColors.Muted, fontSize = 11.5.sp,
            )
            Spacer(Modifier.height(7.dp))
            // With null metrics only the loading text shows, with no LLM line, detail or token
            // row.
            if (metrics == null) {
                Text("Memuat metrik live engine…", color = AstroColors.Muted, fontSize = 11.5.sp)
            } else {
                // When not connected, the tick rows are skipped, but the LLM line and detail below
                // still render.
                if (!metrics.connected) {
                    Text("Engine belum terhubung — hubungkan broker dan nyalakan power.",
                         color = AstroColors.Muted, fontSize = 11.5.sp)
                    Spacer(Modifier.height(5.dp))
                } else {
                    // A null price shows "-". Otherwise 2345.6 becomes "2345.60 · " plus
                    // lastTickAt; the decimal separator follows the default locale.
                    EngineLiveRow("Tick terakhir", metrics.lastTickPrice?.let {
                        String.format("%.2f", it) + " · " + metrics.lastTickAt
                    } ?: "-")
                    // "%,d" groups by the default locale, so 12345 may read "12,345" or "12.345".
                    EngineLiveRow("Tick diproses", String.format("%,d", metrics.ticks))
                    EngineLiveRow("Bar M5 diproses", "${metrics.bars}")
                    EngineLiveRow("Evaluasi dilakukan", String.format("%,d", metrics.evaluations))
                    EngineLiveRow("Update terakhir", metrics.lastEvalAt.ifBlank { "-" })
                    // A null count shows "-", while zero shows "0".
                    EngineLiveRow("Berita dipantau", newsMonitoredCount?.toString() ?: "-")
                    Spacer(Modifier.height(5.dp))
                }
                // Baris status operatif LLM sesuai mode engine aktif.
                val line = llmOperativeLine1058(
                    engineMode, metrics.llmStatus, metrics.llmDirection,
                    metrics.llmStrength, metrics.llmReason,
                )
                Text(line.text, color = if (line.isGreen) AstroColors.Green else AstroColors.Gold,
                     fontSize = 11.5.sp)
                // Jam analisa LLM terakhir, dikonversi dari jam WIB ke jam broker; kosong bila tidak tersedia.
                val llmLastAtBrokerClock = metrics.llmLastAt.takeIf { it.isNotBlank() }
                    ?.let { wibWallToBrokerClock1058(it, brokerUtcOffsetMin).takeIf { c -> c != "--:--:--" } }
                    ?: ""
                // A blank llmLastAt, or a conversion result of "--:--:--", arrives here as "". For
                // status "on" that gives the waiting message.
                val detail = llmStatusDetail1058(
                    metrics.llmStatus, metrics.llmStatusLabel, llmLastAtBrokerClock, metrics.llmLastError,
                )
                // The detail is empty when the status is neither on nor paused and there is no
                // label; the spacer is skipped with it.
                if (detail.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(detail, color = AstroColors.Muted, fontSize = 11.sp)
                }
                // Penggunaan token LLM kumulatif (total).
                metrics.llmTokens?.let { tok ->
                    Spacer(Modifier.height(3.dp))
                    // The token row appears only when llmTokens is non-null.
                    EngineLiveRow("Token LLM dipakai", "${String.format("%,d", tok)} (total)")
                }
            }
        }
    }
}

@Composable
private fun EngineLiveRow(label: String, value: String) {
    Row(Modifier.padding(vertical = 1.dp)) {
        // The label takes all leftover width, pushing the value to the row's right edge.
        Text(label, modifier = Modifier.weight(1f), color = AstroColors.Muted, fontSize = 11.5.sp)
        Text(value, color = AstroColors.TextStrong, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Teks baris status operatif LLM beserta penanda warna hijau. */
data class LlmOperativeLine1058(val text: String, val isGreen: Boolean)

/** Deskripsi singkat mode engine untuk kartu AI Live. */
fun engineDescription1058(engineMode: String): String = when (engineMode) {
    "scalp" -> "Mode Scalping aktif — entry intraday limit-order dengan SL/TP ketat di dalam zona GFS. Fibonacci & liquidity zone jadi panduan zona entry."
    "swing" -> "Mode Swing aktif — posisi H4-D multi-hari dengan trailing stop yang mengikuti struktur market. Konfirmasi DST & delta memakai Engine AI."
    "dca"   -> "Mode DCA (Cicil Terarah) aktif — empat layer scaling-in pada price zone Golden RiskTM untuk menormalisasi harga rata-rata posisi."
    "auto"  -> "Mode Auto (Bot) aktif — sistem terus pantau market dan eksekusi otomatis di zona sesuai rule. Saat sentimen berbalik, posisi ditutup."
    else    -> "Selalu update: data real-time dikirim ke Engine AI, dianalisis, lalu ditindaklanjuti sesuai keputusan rule-based engine terpilih."
}

/**
 * Baris status operatif AI live sesuai mode engine: menunjukkan apakah arah LLM
 * dipakai sebagai konfirmasi atau hanya status read-only.
 */
fun llmOperativeLine1058(
    engineMode: String,
    llmStatus: String,
    llmDirection: String?,
    llmStrength: Int,
    llmReason: String?,
): LlmOperativeLine1058 = when {
    // Mode rule/scalp/swing: LLM tidak dipakai untuk sinyal.
    engineMode == "rule" || engineMode == "scalp" || engineMode == "swing" ->
        LlmOperativeLine1058(
            "LLM Groq idle (tidag dipakai): tidak dalam forward path sinyal",
            false,
        )
    // Mode ai: arah LLM bull/bear ditampilkan sebagai konfirmasi.
    engineMode == "ai" ->
        when {
            (llmStatus == "on" || llmStatus == "paused") && llmDirection != null &&
                (llmDirection == "bull" || llmDirection == "bear") ->
                LlmOperativeLine1058(
                    "LLM konfirmasi: ${llmDirection.uppercase()} (kekuatan $llmStrength/100) · ${llmReason ?: "-"}",
                    true,
                )
            // This is reached in ai mode when the status is on or paused but the direction is null
            // or not bull/bear. The direction branch above must stay first.
            llmStatus == "on" || llmStatus == "paused" ->
                LlmOperativeLine1058(
                    "LLM menunggu (WAIT). ${llmReason ?: "-"}",
                    false,
                )
            else ->
                LlmOperativeLine1058("Memuat status live LLM…", false)
        }
    // Mode lain: LLM hanya riset read-only, keputusan rule-based.
    llmStatus == "on" || llmStatus == "paused" ->
        LlmOperativeLine1058(
            "LLM riset read-only aktif · arah ${llmDirection ?: "netral"} · kekuatan $llmStrength/100 · ${llmReason ?: "-"} (entry tetap murni rule-based)",
            false,
        )
    else ->
        LlmOperativeLine1058("Memuat status live LLM…", false)
}

/**
 * Detail kecil di bawah baris operatif LLM, bergantung status:
 * — `on` tanpa jam analisa: menunggu analisa pertama; selain itu jam analisa terakhir.
 * — `paused`: label status atau "LLM paused".
 */
fun llmStatusDetail1058(
    llmStatus: String,
    llmStatusLabel: String?,
    llmLastAtBrokerClock: String?,
    llmLastError: String?,
): String = when {
    // This must come before the plain "on" branch. Otherwise a missing clock would print "Analisa
    // terakhir: ." or "null".
    llmStatus == "on" && llmLastAtBrokerClock.isNullOrBlank() ->
        "Menunggu analisa pertama (jeda piggyback free-provider)."
    llmStatus == "on" ->
        "Analisa terakhir: $llmLastAtBrokerClock."
    // For "paused" and for any other status, a non-null label wins. Only paused has a fixed
    // fallback text.
    llmStatus == "paused" -> llmStatusLabel ?: "LLM paused"
    else -> llmStatusLabel ?: ""
}
