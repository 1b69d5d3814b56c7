package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.NewsItem
import id.astro.trader.data.RiskConfig
import id.astro.trader.ui.components.AstroCard
import id.astro.trader.ui.theme.AstroColors

@Composable
private fun RiskTab(
    config: RiskConfig, formKey: String = "", news: List<NewsItem>,
    peakBalance1 : Int? = null, todayPnL1 : Int? = null, winRateToday : Int? = null,
    onSave: (RiskConfig) -> Unit, onReset: () -> Unit, onToggle: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keying on formKey resets both the form and the server snapshot to the current config when
    // the key changes, discarding any unsaved edits.
    val form = androidx.compose.runtime.remember(formKey) { androidx.compose.runtime.mutableStateOf(config) }
    val lastServer = androidx.compose.runtime.remember(formKey) { androidx.compose.runtime.mutableStateOf(config) }
    androidx.compose.runtime.LaunchedEffect(config) {
        // Runs only when the incoming config differs from the last one seen, compared by
        // RiskConfig equality.
        if (config != lastServer.value) {
            // Server berubah. Timpa form HANYA bila belum diedit user.
            if (form.value == lastServer.value) form.value = config
            // Always record the newest server value. Once the user has edited, form no longer
            // equals this snapshot, so later server updates leave the edits alone.
            lastServer.value = config
        }
    }
    AstroCard(modifier, cornerRadius = 11.dp) {
        RiskTabContent(config, formKey, peakBalance1, todayPnL1, winRateToday, form, onSave, onReset, onToggle, news)
    }
}
@Composable private fun DividerLine() = Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF2A3038)))
@Composable
private fun NewsRow(item: NewsItem) = Row(Modifier.fillMaxWidth().height(37.dp).padding(horizontal = 8.dp, vertical = 0.dp), verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(item.title, color = AstroColors.textStrong, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(item.time, color = AstroColors.mutedDim, fontSize = 10.5.sp, maxLines = 1) }
    // Case-insensitive match, so "high" or "HIGH" is also red. Any other impact value shows gold.
    Text(item.impact, color = if (item.impact.equals("High", true)) AstroColors.red else AstroColors.gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

/** Teks deskripsi operasi/bentuk loop engine. data-only */
fun engineDescription1058(engineMode: String): String = if (engineMode == "full") {
    "Mode Full AI: LLM menganalisis harga live, indikator & vonis agen tiap 3 menit dan saat berita penting, lalu memberi arah + alasan ke Supervisor. Lapisan rule-based tetap jadi pengaman & fallback bila LLM tidak tersedia."
} else {
    "Mode Biasa: hanya rule-based — 8 agen menilai dari indikator & harga live, tanpa LLM. Nyalakan toggle untuk Mode Full AI (LLM)."
}

/** Data baris "LLM op:" untuk status chip. Return (text, isEmerald). data-only. */
data class LlmOperativeLine1058(val text: String, val isEmerald: Boolean)

/**
 * isEmerald is true only for "full". With direction "BUY", strength 72 and a blank reason, the
 * text is "LLM: aktif — arah terakhir BUY 72%".
 */
fun llmOperativeLine1058(engineMode: String, llmStatus: String, llmDirection: String, llmStrength: Int, llmReason: String): LlmOperativeLine1058 =
    when {
        engineMode == "full" -> {
            if (llmDirection.isNotBlank()) {
                // The leading space is added only when a reason exists, so a blank reason leaves
                // no trailing gap.
                val rr = if (llmReason.isBlank()) "" else " $llmReason"
                LlmOperativeLine1058("LLM: aktif — arah terakhir $llmDirection ${llmStrength}%$rr".trim(), true)
            } else {
                LlmOperativeLine1058("LLM: aktif — menunggu analisis pertama.", true)
            }
        }
        engineMode == "full_fallback" -> {
            LlmOperativeLine1058("Rule Base — LLM tidak aktif, alasan di log", false)
        }
        else -> {
            LlmOperativeLine1058("Rule Base", false)
        }
    }
