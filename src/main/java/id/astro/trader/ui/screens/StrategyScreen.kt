/*
 * Shows a three-tab Compose screen: risk settings, the strategy agent list with a live engine
 * card, and a backtest form. All data and callbacks come from the caller, and StrategyScreen
 * itself holds only the selected tab. Risk and backtest edits stay in local form state until the
 * Simpan or Run Backtest button passes the whole form to onSaveRisk or onRunBacktest, but the news
 * toggle calls back at once. Strategy parameters take another path: StrategyEditorCard keeps a
 * key/value map, and doSave or doReset post it through AstroApi on a coroutine, then write the
 * busy and notice state the card reads back. Plain helpers sort config pairs into groups, format
 * numbers and build the LLM status lines.
 */
package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.AppPrefs
import id.astro.trader.data.AstroApi
import id.astro.trader.data.BacktestConfig
import id.astro.trader.data.BacktestResultUi
import id.astro.trader.data.EngineMetrics
import id.astro.trader.data.NewsItem
import id.astro.trader.data.RiskConfig
import id.astro.trader.data.StrategyItem
import id.astro.trader.data.money
import id.astro.trader.data.wibWallToBrokerClock
import id.astro.trader.ui.components.ActivePill
import id.astro.trader.ui.components.AstroCard
import id.astro.trader.ui.components.AstroToggle
import id.astro.trader.ui.components.LabeledPickerField
import id.astro.trader.ui.components.LabeledValueField
import id.astro.trader.ui.components.PageHeader
import id.astro.trader.ui.components.SegmentedTabs
import id.astro.trader.ui.components.Sparkline
import id.astro.trader.ui.icons.AstroIcons
import id.astro.trader.ui.theme.AstroColors
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Keyed by the lowercase agent name. strategyAgentRole trims and lowercases before the lookup, so
 * " Cheva" maps to "Teknikal", and any name missing here is shown as it stands.
 */
private val strategyAgentRoleByName = mapOf(
    "niejar" to "Supervisor",
    "cancer" to "Regime",
    "cheva" to "Teknikal",
    "libra" to "Berita",
    "nathan" to "Volatilitas",
    "rauza" to "Probabilitas",
    "virgo" to "Evaluator",
    "aries" to "Eksekutor",
)

/**
 * Keyed by role label, not by agent name, so StrategyListTab looks it up with the result of
 * strategyAgentRole. A name with no role entry misses here and falls back to the backend
 * description.
 */
private val strategyDescriptionByRole = mapOf(
    "Supervisor" to "Menggabungkan vonis semua analis dan memutuskan entry.",
    "Regime" to "Membaca arah tren pasar dari EMA cepat dan lambat.",
    "Teknikal" to "Mendeteksi breakout harga dari bar terakhir.",
    "Berita" to "Menganalisis arah harga menjelang berita ekonomi penting.",
    "Volatilitas" to "Menilai volatilitas dan spread sebelum entry.",
    "Probabilitas" to "Menghitung peluang arah dari skor gabungan.",
    "Evaluator" to "Mereview hasil trade dan mengusulkan perbaikan aturan.",
    "Eksekutor" to "Mengeksekusi perintah entry sesuai vonis Supervisor.",
)

/**
 * Sets the order of the Cheva sections. Each id is also the prefix (id plus "_") that
 * chevaParamsFor uses to pick that section's keys, except "breakout", which has a fixed key list.
 * chevaSharedParams builds its exclusion set from this list, so adding an id here also takes its
 * keys out of the ADX GATE group.
 */
private val chevaStrategyOrder = listOf("breakout", "pullback", "meanrev", "retest", "emabounce", "orderblock")
/**
 * Section titles by id; an id with no entry here is shown as the raw id.
 */
private val chevaStrategyLabels = mapOf(
    "breakout" to "Breakout",
    "pullback" to "Pullback",
    "meanrev" to "Meanrev",
    "retest" to "Retest",
    "emabounce" to "Emabounce",
    "orderblock" to "OB",
)
/**
 * Entry composable for the screen. It only picks a tab and passes hoisted state and callbacks
 * down, so every value shown comes from the caller. brokerUtcOffsetMin is in minutes and only
 * reaches EngineLiveCard, where it converts the LLM analysis time. newsMonitoredCount is the
 * single count shown both in the risk tab filter status and in the engine card.
 */
@Composable
fun StrategyScreen(
    strategies: List<StrategyItem>,
    risk: RiskConfig,
    currency: String = "",
    news: List<NewsItem>,
    backtest: BacktestConfig,
    running: Boolean,
    result: BacktestResultUi?,
    error: String?,
    onSaveRisk: (RiskConfig) -> Unit,
    onResetRisk: () -> Unit,
    onToggleNews: (Boolean) -> Unit,
    onRunBacktest: (BacktestConfig) -> Unit,
    metrics: EngineMetrics? = null,
    aiEnabled: Boolean = false,
    onToggleAi: (Boolean) -> Unit = {},
    engineMode: String = "rule",
    tradesToday: Int? = null,
    maxTradesPerDay: Int? = null,
    newsMonitoredCount: Int? = null,
    brokerUtcOffsetMin: Int = 120,
    modifier: Modifier = Modifier,
) {
    // 0 is the risk tab, 1 the strategy list and 2 the backtest tab, in the same order as the
    // SegmentedTabs labels. Because remember has no key, the index survives recomposition but
    // resets to 0 when the screen leaves composition.
    var tab by remember { mutableIntStateOf(0) }
    Column(modifier.fillMaxSize().padding(start = 11.dp, end = 14.dp)) {
        PageHeader("Strategy & Risk", "Automated Scalping-Trading Robot")
        Spacer(Modifier.height(11.dp))
        SegmentedTabs(listOf("Manajemen Risiko", "Strategi", "Backtest"), tab, { tab = it }, height = 39.dp, fontSize = 11.4f)
        Spacer(Modifier.height(8.dp))
        // The risk tab is not wrapped in verticalScroll. Its news list fills the leftover height
        // with weight(1f) and scrolls by itself, which needs the bounded height that this weighted
        // modifier gives.
        if (tab == 0) {
            RiskTab(
                config = risk,
                currency = currency,
                news = news,
                tradesToday = tradesToday,
                maxTradesPerDay = maxTradesPerDay,
                newsMonitoredCount = newsMonitoredCount,
                onSave = onSaveRisk,
                onReset = onResetRisk,
                onToggle = onToggleNews,
                modifier = Modifier.weight(1f).fillMaxWidth().padding(bottom = 18.dp),
            )
        } else {
            // Tabs 1 and 2 share one scrolling column. Any index other than 0 or 1 shows the
            // backtest tab.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // newsMonitoredCount goes to both the risk tab and the strategy list, so both read the same
                // value.
                if (tab == 1) StrategyListTab(strategies, metrics, aiEnabled, onToggleAi, engineMode, brokerUtcOffsetMin, newsMonitoredCount)
                else BacktestTab(strategies, currency, backtest, running, result, error, onRunBacktest)
                // Sits inside the scroll, so it adds space after the last card rather than fixed
                // padding outside.
                Spacer(Modifier.height(18.dp))
            }
        }
    }
}

/**
 * Owns the risk form's editing state. form holds what the user is typing and lastServer the last
 * config the caller passed in. Both are handed down as state objects, so RiskTabContent edits form
 * in place and this effect can compare it against the snapshot.
 */
@Composable
private fun RiskTab(
    config: RiskConfig, currency: String = "", news: List<NewsItem>,
    tradesToday: Int? = null, maxTradesPerDay: Int? = null, newsMonitoredCount: Int? = null,
    onSave: (RiskConfig) -> Unit, onReset: () -> Unit, onToggle: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keying on currency resets both the form and the server snapshot to the current config when
    // the key changes, discarding any unsaved edits.
    val form = remember(currency) { mutableStateOf(config) }
    val lastServer = remember(currency) { mutableStateOf(config) }
    // Runs again each time config changes by equality. Example: the caller sends a new config
    // while the fields are untouched, so form equals lastServer and form takes the new values. If
    // the user had changed Risk / Trade, form differs from lastServer, so only the snapshot moves
    // and the typed values stay. If the user later edits the fields back to exactly the snapshot,
    // the next config overwrites them again.
    LaunchedEffect(config) {
        if (config != lastServer.value) {
            // Server berubah. Timpa form HANYA bila belum diedit user.
            if (form.value == lastServer.value) form.value = config
            lastServer.value = config
        }
    }
    // The card gets the caller's modifier, so the weight and bottom padding set in StrategyScreen
    // bound the whole risk column.
    AstroCard(modifier, cornerRadius = 11.dp) {
        // The server config goes in next to the form because RiskTabContent reads the dollar
        // amounts and the max-trades fallback from config, not from unsaved edits.
        RiskTabContent(config, currency, tradesToday, maxTradesPerDay, newsMonitoredCount, form, onSave, onReset, onToggle, news)
    }
}
/**
 * One-pixel, full-width separator between the risk form rows.
 */
@Composable private fun DividerLine() = Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF2A3038)))
/**
 * Fixed 37dp row. The title and time are each cut to one line, and the impact label on the right
 * is red only for "High" in any letter case; any other text, blank included, is gold.
 */
@Composable
private fun NewsRow(item: NewsItem) = Row(Modifier.fillMaxWidth().height(37.dp).padding(horizontal = 8.dp, vertical = 0.dp), verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(item.title, color = AstroColors.textStrong, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(item.time, color = AstroColors.mutedDim, fontSize = 10.5.sp, maxLines = 1) }
    Text(item.impact, color = if (item.impact.equals("High", true)) AstroColors.red else AstroColors.gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

/** Teks deskripsi operasi/bentuk loop engine. data-only */
fun engineDescription(engineMode: String): String = if (engineMode == "full") {
    "Mode Full AI: LLM menganalisis harga live, indikator & vonis agen tiap 3 menit dan saat berita penting, lalu memberi arah + alasan ke Supervisor. Lapisan rule-based tetap jadi pengaman & fallback bila LLM tidak tersedia."
} else {
    "Mode Biasa: hanya rule-based — 8 agen menilai dari indikator & harga live, tanpa LLM. Nyalakan toggle untuk Mode Full AI (LLM)."
}

/**
 * isGreen is true only for "full". With direction "BUY", strength 72 and a blank reason, the
 * text is "LLM: aktif — arah terakhir BUY 72%".
 */
fun llmOperativeLine(engineMode: String, llmStatus: String, llmDirection: String, llmStrength: Int, llmReason: String): LlmOperativeLine =
    when {
        // Only the exact string "full" counts as LLM active. The match is case-sensitive, so
        // "Full" falls to the plain "Rule Base" branch, and isGreen is true only here.
        engineMode == "full" -> {
            // A blank direction means no LLM result yet, so the waiting text is shown instead of a
            // direction and strength.
            if (llmDirection.isNotBlank()) {
                // The reason brings its own leading space only when it is present. Example:
                // "SELL", 65, "tren turun" gives "LLM: aktif — arah terakhir SELL 65% tren turun",
                // and trim only strips whitespace left at the ends.
                val rr = if (llmReason.isBlank()) "" else " $llmReason"
                LlmOperativeLine("LLM: aktif — arah terakhir $llmDirection ${llmStrength}%$rr".trim(), true)
            } else {
                LlmOperativeLine("LLM: aktif — menunggu analisis pertama.", true)
            }
        }
        engineMode == "full_fallback" -> {
            LlmOperativeLine("Rule Base — LLM tidak aktif, alasan di log", false)
        }
        else -> {
            // Every other mode, the default "rule" and unknown strings included, shows just "Rule
            // Base".
            LlmOperativeLine("Rule Base", false)
        }
    }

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
    // Delegating to formState means each assignment below writes RiskTab's form state. That is the
    // value RiskTab's LaunchedEffect compares against lastServer to decide whether incoming config
    // may overwrite the fields.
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
            // Each change swaps form for a copy with one field replaced. Nothing here parses or
            // range-checks the text, so onSaveRisk receives exactly what was typed.
            LabeledValueField("Risk / Trade (%)", form.riskPerTrade, { form = form.copy(riskPerTrade = it) }, Modifier.weight(1f))
            LabeledValueField("Daily Loss (%)", form.dailyLoss, { form = form.copy(dailyLoss = it) }, Modifier.weight(1f))
            LabeledValueField("Daily Target (%)", form.dailyTarget, { form = form.copy(dailyTarget = it) }, Modifier.weight(1f))
        }
        Spacer(Modifier.height(5.dp))
        // The percentages come from the live form, but the dollar amounts come from the saved
        // config. Example: typing 3 in Daily Loss shows "3%" at once, while the dollar figure
        // keeps the saved value until a new config arrives. A blank field shows "-".
        val dlPct = form.dailyLoss.ifBlank { "-" }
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
        // Uses the engine's maxTradesPerDay first, then the saved risk.maxTrades (not the form),
        // then "-". Example: null and "5" give "5"; null and "" give "-".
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
        // Passes the whole form, untouched fields included. There is no busy or disabled state, so
        // each tap calls onSaveRisk again.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(
                Modifier.weight(1f).height(37.dp).clip(RoundedCornerShape(8.dp))
                    .background(Brush.horizontalGradient(listOf(Color(0xFFF7C64D), Color(0xFFF0B43A))))
                    .clickable { onSaveRisk(form) },
                contentAlignment = Alignment.Center,
            ) {
                Text("\uD83D\uDCBE Simpan Global Risk", color = Color(0xFF1A1200), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // Only calls onResetRisk and leaves form alone. The fields change only if a new config
            // arrives and RiskTab's effect finds the form unedited.
            Box(
                Modifier.width(92.dp).height(37.dp).clip(RoundedCornerShape(8.dp))
                    .border(1.dp, AstroColors.border, RoundedCornerShape(8.dp))
                    .clickable { onResetRisk() },
                contentAlignment = Alignment.Center,
            ) { Text("Reset", color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }

        Spacer(Modifier.height(11.dp))
        // Inline copy of DividerLine that separates the save buttons from the news filter.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF2A3038)))
        Spacer(Modifier.height(8.dp))

        // ── Filter berita ────────────────────────────────────────────
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("\uD83D\uDCF0 Filter Berita", color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Switching the toggle sets newsFilter and newsFilterEnabled to the same value. It then
            // calls onToggleNews straight away, without waiting for Simpan, while the other fields
            // only leave this screen through onSaveRisk.
            AstroToggle(form.newsFilter, {
                // Kedua flag berita di-set bersamaan
                form = form.copy(newsFilter = it, newsFilterEnabled = it)
                onToggleNews(it)
            })
        }
        Spacer(Modifier.height(5.dp))
        // Reads form.newsFilter, so the text and its colour follow the toggle at once. A null
        // monitored count shows "-".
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
        // weight(1f) makes the news box take all height left in the column, and its content
        // scrolls inside it. This relies on the bounded height RiskTab gets from StrategyScreen.
        Box(
            Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF0F1216)).border(1.dp, Color(0xFF2A3038), RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (news.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Tidak ada berita mendatang", color = AstroColors.muted, fontSize = 11.5.sp)
                }
            } else {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    news.forEachIndexed { i, ev ->
                        NewsRow(ev)
                        // Separators go only between rows, so a single news item has none.
                        if (i != news.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF222830)))
                    }
                }
            }
        }
    }
}

// Builds the LLM status detail text from the status code, label, last broker time and last error.
fun llmStatusDetail(
    llmStatus: String,
    llmStatusLabel: String,
    llmLastAtBrokerClock: String,
    llmLastError: String,
): String {
    // Only the status, time and error count as content. A label alone still yields "", which
    // EngineLiveCard uses to skip both the detail text and its spacer.
    if (llmStatus.isBlank() && llmLastAtBrokerClock.isBlank() && llmLastError.isBlank()) return ""
    // Known codes map to fixed wording. An unknown code shows llmStatusLabel, or the raw code when
    // the label is blank. Example: status "rate_limited" with a blank label gives "Status LLM:
    // rate_limited".
    val statusText = when (llmStatus) {
        "auth_error" -> "kunci tidak valid"
        "insufficient_balance" -> "saldo kosong"
        "unavailable" -> "tidak tersedia"
        "ok" -> "aktif (tidak ada 2 gagal beruntun)"
        "not_configured" -> "belum dikonfigurasi"
        else -> llmStatusLabel.ifBlank { llmStatus }
    }
    // The status part always comes first; the time and error parts are added only when not blank.
    val parts = mutableListOf<String>().apply {
        add("Status LLM: $statusText")
        if (llmLastAtBrokerClock.isNotBlank()) add("terakhir $llmLastAtBrokerClock")
        if (llmLastError.isNotBlank()) add("kesalahan terakhir: $llmLastError")
    }
    // Example: status "ok", time "14:02:10" and a blank error give "Status LLM: aktif (tidak ada 2
    // gagal beruntun) · terakhir 14:02:10".
    return parts.joinToString(" · ")
}

/**
 * Live engine card at the top of the strategy tab. The toggle only reports through onToggleAi and
 * shows the caller's aiEnabled. The description and the LLM line follow engineMode, so they change
 * only when the caller passes a new mode.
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
                // Green only when metrics is non-null and connected is true; null metrics counts
                // as not connected.
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (metrics?.connected == true) AstroColors.Green else AstroColors.Muted))
                Spacer(Modifier.width(6.dp))
                Text("AI Live — Membaca Data Market", modifier = Modifier.weight(1f),
                     color = AstroColors.TextStrong, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                AstroToggle(checked = aiEnabled, onCheckedChange = onToggleAi)
            }
            Spacer(Modifier.height(7.dp))
            // Deskripsi mode engine selalu tampil, terlepas dari status toggle.
            Text(
                text = engineDescription(engineMode),
                color = AstroColors.Muted, fontSize = 11.5.sp,
            )
            Spacer(Modifier.height(7.dp))
            // Three states: null metrics shows only the loading text and no LLM lines; a
            // disconnected engine shows a hint and then the LLM lines; a connected one shows the
            // counters and then the LLM lines.
            if (metrics == null) {
                Text("Memuat metrik live engine…", color = AstroColors.Muted, fontSize = 11.5.sp)
            } else {
                if (!metrics.connected) {
                    Text("Engine belum terhubung — hubungkan broker dan nyalakan power.",
                         color = AstroColors.Muted, fontSize = 11.5.sp)
                    Spacer(Modifier.height(5.dp))
                } else {
                    // A null lastTickPrice turns the whole row into "-", even when lastTickAt is
                    // set. String.format without a Locale uses the device default, so the decimal
                    // separator can differ from fmtUsd, which fixes Locale.US.
                    EngineLiveRow("Tick terakhir", metrics.lastTickPrice?.let {
                        String.format("%.2f", it) + " · " + metrics.lastTickAt
                    } ?: "-")
                    // %,d adds grouping separators in the default locale, e.g. 1234567 becomes
                    // "1,234,567" under US rules. The bar count on the next line has no grouping.
                    EngineLiveRow("Tick diproses", String.format("%,d", metrics.ticks))
                    EngineLiveRow("Bar M5 diproses", "${metrics.bars}")
                    EngineLiveRow("Evaluasi dilakukan", String.format("%,d", metrics.evaluations))
                    EngineLiveRow("Update terakhir", metrics.lastEvalAt.ifBlank { "-" })
                    EngineLiveRow("Berita dipantau", newsMonitoredCount?.toString() ?: "-")
                    Spacer(Modifier.height(5.dp))
                }
                // Baris status operatif LLM sesuai mode engine aktif.
                val line = llmOperativeLine(
                    engineMode, metrics.llmStatus, metrics.llmDirection,
                    metrics.llmStrength, metrics.llmReason,
                )
                // isGreen picks green; every mode other than "full" gets gold.
                Text(line.text, color = if (line.isGreen) AstroColors.Green else AstroColors.Gold,
                     fontSize = 11.5.sp)
                // Jam analisa LLM terakhir, dikonversi dari jam WIB ke jam broker; kosong bila tidak tersedia.
                val llmLastAtBrokerClock = metrics.llmLastAt.takeIf { it.isNotBlank() }
                    ?.let { wibWallToBrokerClock(it, brokerUtcOffsetMin).takeIf { c -> c != "--:--:--" } }
                    ?: ""
                // A blank llmLastAt, or a conversion result of "--:--:--", arrives here as "".
                val detail = llmStatusDetail(
                    metrics.llmStatus, metrics.llmStatusLabel, llmLastAtBrokerClock, metrics.llmLastError,
                )
                // The detail is empty when status, time and error are all blank; the spacer is
                // skipped with it.
                if (detail.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(detail, color = AstroColors.Muted, fontSize = 11.sp)
                }
                // Penggunaan token LLM kumulatif (total).
                metrics.llmTokens?.let { tok ->
                    Spacer(Modifier.height(3.dp))
                    // Shown only when llmTokens is non-null, so a zero count still prints "0
                    // (total)". Grouping follows the default locale, as with the tick counters.
                    EngineLiveRow("Token LLM dipakai", "${String.format("%,d", tok)} (total)")
                }
            }
        }
    }
}

// Shows a label and a value side by side.
@Composable
private fun EngineLiveRow(label: String, value: String) {
    // The label takes all spare width through weight(1f), which pushes the bold value to the right
    // edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = AstroColors.muted, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
        Text(
            value,
            color = AstroColors.textStrong,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Maps an agent name to its role; unknown names are returned unchanged.
private fun strategyAgentRole(name: String): String {
    // The trimmed, lowercased name is used only for the lookup. On a miss the original string
    // comes back untouched, so " Zeta" stays " Zeta" with its space.
    val t = name.trim().lowercase()
    return strategyAgentRoleByName[t] ?: name
}

// StrategyListTab shows the live engine card, a count of active strategies, and one row per strategy
// with its role, description, status pill, and an editor that opens when the row is selected.
@Composable
private fun StrategyListTab(
    strategies: List<StrategyItem>,
    metrics: EngineMetrics? = null,
    aiEnabled: Boolean = false,
    onToggleAi: (Boolean) -> Unit = {},
    engineMode: String = "rule",
    brokerUtcOffsetMin: Int = 120,
    newsMonitoredCount: Int? = null,
) {
    // Holds the backendKey of the open editor, or null when none is open, so only one editor is
    // open at a time. Because it is keyed by backendKey rather than position, the same strategy
    // stays open if the list is reordered, and two items sharing a key would open together.
    var expanded by remember { mutableStateOf<String?>(null) }

    EngineLiveCard(
        metrics = metrics,
        aiEnabled = aiEnabled,
        onToggleAi = onToggleAi,
        engineMode = engineMode,
        brokerUtcOffsetMin = brokerUtcOffsetMin,
        newsMonitoredCount = newsMonitoredCount,
    )
    Spacer(Modifier.height(9.dp))

    Text(
        text = run {
            // Counts the caller's active flags; this screen never changes them.
            val active = strategies.count { it.active }
            "$active of ${strategies.size} aktif (mengikuti tombol power)"
        },
        color = AstroColors.muted,
        fontSize = 11.sp,
        modifier = Modifier.padding(bottom = 7.dp),
    )
    AstroCard(padding = 0.dp) {
        Column(modifier = Modifier.padding(horizontal = 11.dp)) {
            // Each item draws a clickable row, then its editor when open, then a divider. Keeping
            // all three in one card column makes the editor appear between the row and the next
            // divider.
            strategies.forEachIndexed { idx, s ->
                // Whole row toggles the strategy's editor open or closed.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(49.dp)
                        .clickable { expanded = if (expanded == s.backendKey) null else s.backendKey },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spacer(Modifier.width(2.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = strategyAgentRole(s.name),
                            color = AstroColors.textStrong,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // description muted 11, ellipsised. Prefer the role description;
                        // fall back to the backend's, unless it merely echoes the role name.
                        val desc = strategyDescriptionByRole[strategyAgentRole(s.name)]
                            ?: s.description.takeUnless {
                                // This runs only when the role lookup misses. The backend
                                // description is used unless it is blank or equals
                                // strategyAgentRole's result, which for an unmapped name is the
                                // name itself. Example: name "Zeta" with description "Zeta" shows
                                // no second line.
                                it.isBlank() || it == strategyAgentRole(s.name)
                            }
                        if (!desc.isNullOrBlank()) {
                            Text(
                                text = desc,
                                color = AstroColors.muted,
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // The pill follows s.active only; opening the editor does not change it.
                    if (s.active) ActivePill() else InactivePill()
                    Spacer(Modifier.width(6.dp))
                    // An open row only shifts the chevron 2dp to the right; the icon itself is the
                    // same in both states.
                    Icon(
                        imageVector = AstroIcons.chevronRight,
                        contentDescription = null,
                        modifier = Modifier
                            .size(13.dp)
                            .then(if (expanded == s.backendKey) Modifier.padding(start = 2.dp) else Modifier),
                        tint = AstroColors.mutedDim,
                    )
                }
                // StrategyEditorCard's remembered state is keyed by backendKey, so closing and
                // reopening the row starts the editor fresh.
                if (expanded == s.backendKey) {
                    StrategyEditorCard(s, metrics = metrics)
                }
                // No divider after the last item, so the card's bottom edge isn't doubled.
                if (idx != strategies.lastIndex) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(Color(0xFF2A3038)),
                    )
                }
            }
        }
    }
}

// Small rounded label reading "INACTIVE / OFF" on a dark background.
@Composable
private fun InactivePill() {
    // Pairs with ActivePill in the row; only its colours and text are set here.
    Box(
        Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0xFF24282E))
            .padding(horizontal = 7.dp, vertical = 3.dp)
    ) {
        Text("INACTIVE / OFF", color = AstroColors.muted, fontSize = 8.5.sp, fontWeight = FontWeight.Bold)
    }
}

// Backtest tab: the settings form, the run button and the result card.
@Composable
private fun BacktestTab(
    list: List<StrategyItem>,
    currency: String = "",
    config: BacktestConfig,
    running: Boolean,
    result: BacktestResultUi?,
    error: String?,
    onRun: (BacktestConfig) -> Unit,
) {
    // Keyed on config, so any new config from the caller drops local edits and restarts the form
    // from it.
    var form by remember(config) { mutableStateOf(config) }
    // Runs when the list or config changes. If form.strategy is not one of the list's names, the
    // first name is chosen. Example: list ["Cheva", "Aries"] with form.strategy "Libra" gives
    // "Cheva". An empty list leaves the strategy as it is.
    LaunchedEffect(list, config) {
        if (list.none { it.name == form.strategy } && list.isNotEmpty()) {
            form = form.copy(strategy = list.first().name)
        }
    }
    // "Aries" is only a picker option for an empty list; form.strategy is not changed to it.
    val strategyNames = list.map { it.name }.ifEmpty { listOf("Aries") }
    AstroCard(padding = 11.dp) {
        Column {
            Text("Mesin Backtest", color = AstroColors.textStrong, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            Box(
                Modifier.fillMaxWidth().height(38.dp).clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF11251D)).border(1.dp, AstroColors.green, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Fixed banner; the Symbol picker below also offers only XAUUSD.
                Text("XAUUSD", color = AstroColors.green, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(9.dp))
            // The picker shows role labels but stores agent names. The chosen label is mapped back
            // to the first name with that role, so if two names share a role, the first wins.
            LabeledPickerField(
                "Strategi",
                strategyAgentRole(form.strategy),
                strategyNames.map { strategyAgentRole(it) },
                { selected ->
                    val match = strategyNames.firstOrNull { strategyAgentRole(it) == selected }
                    // With no match, which happens for an unmapped name whose label is the name
                    // itself, the label is stored as it stands.
                    form = form.copy(strategy = match ?: selected)
                },
            )
            Spacer(Modifier.height(7.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                LabeledPickerField("Symbol", form.symbol, listOf("XAUUSD"), { form = form.copy(symbol = it) }, Modifier.weight(1f))
                LabeledValueField("Candles (M5)", form.candles, { form = form.copy(candles = it) }, Modifier.weight(1f), height = 34.dp)
            }
            Spacer(Modifier.height(8.dp))
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0xFF11151A))
                    .border(1.dp, Color(0xFF242A32), RoundedCornerShape(6.dp)).padding(9.dp),
            ) {
                Column {
                    Text("BACKTEST SETTINGS (MTS-STYLE)", color = AstroColors.text, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp)
                    Spacer(Modifier.height(7.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                        LabeledValueField("Deposit Awal (${id.astro.trader.data.currencySymbol(currency)})", form.deposit, { form = form.copy(deposit = it) }, Modifier.weight(1f), fontSize = 10.3f, labelSize = 12.5f, height = 32.dp)
                        LabeledValueField("Lot Size", form.lot, { form = form.copy(lot = it) }, Modifier.weight(1f), fontSize = 10.3f, labelSize = 12.5f, height = 32.dp)
                    }
                    Spacer(Modifier.height(5.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                        LabeledValueField("Spread (poin)", form.spread, { form = form.copy(spread = it) }, Modifier.weight(1f), fontSize = 10.3f, labelSize = 12.5f, height = 32.dp)
                        LabeledValueField("Komisi (${id.astro.trader.data.currencySymbol(currency)}/lot)", form.commission, { form = form.copy(commission = it) }, Modifier.weight(1f), fontSize = 10.3f, labelSize = 12.5f, height = 32.dp)
                    }
                    Spacer(Modifier.height(5.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                        LabeledValueField("Slippage (poin)", form.slippage, { form = form.copy(slippage = it) }, Modifier.weight(1f), fontSize = 10.3f, labelSize = 12.5f, height = 32.dp)
                        // Leverage and Model pick from fixed lists and are stored as the chosen
                        // text.
                        LabeledPickerField("Leverage", form.leverage, listOf("1:100", "1:500", "1:1000"), { form = form.copy(leverage = it) }, Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(5.dp))
                    LabeledPickerField("Model", form.model, listOf("1-min OHLC", "Open Prices Only"), { form = form.copy(model = it) })
                }
            }
            Spacer(Modifier.height(9.dp))
            Text("Parameters", color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(5.dp))
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0xFF0F1216))
                    .border(1.dp, Color(0xFF242A32), RoundedCornerShape(6.dp)).padding(9.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // All params share one row with equal weights, so each extra param narrows
                    // every field. An edit copies the list and replaces entry i with the same key
                    // and the new text, keeping order and the other entries.
                    form.params.forEachIndexed { i, (key, value) ->
                        LabeledValueField(
                            label = key, value = value, fontSize = 10f, labelSize = 12f, height = 30.dp,
                            onChange = { newVal ->
                                val updated = form.params.toMutableList()
                                updated[i] = key to newVal
                                form = form.copy(params = updated)
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // While running, the button is dimmed and its click disabled. It becomes clickable
            // again only when the caller sets running to false.
            Box(
                Modifier.fillMaxWidth().height(38.dp).clip(RoundedCornerShape(8.dp))
                    .background(if (running) Color(0xFF6F5A2A) else Color(0xFFF0B43A))
                    .clickable(enabled = !running) { onRun(form) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (running) "Menjalankan backtest..." else "Run Backtest",
                    color = if (running) AstroColors.muted else Color(0xFF1A1200),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The error shows below the button, apart from result, so an error and an earlier
            // result can show together.
            error?.let {
                Spacer(Modifier.height(7.dp))
                Text(it, color = AstroColors.red, fontSize = 11.5.sp)
            }
        }
    }
    // The result card sits below the form card, in the same scroll. r.net is drawn green whatever
    // text it holds.
    result?.let { r ->
        Spacer(Modifier.height(9.dp))
        AstroCard(padding = 10.dp) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Hasil Backtest", color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    Text(r.net, color = AstroColors.green, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(5.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BacktestStat("Trades", r.trades, Modifier.weight(1f))
                    BacktestStat("Winrate", r.winrate, Modifier.weight(1f))
                    BacktestStat("PF", r.pf, Modifier.weight(1f))
                    BacktestStat("Max DD", r.maxDd, Modifier.weight(1f))
                }
                // A sparkline needs at least two points, so one or zero equity values draw none.
                if (r.equity.size > 1) {
                    Spacer(Modifier.height(7.dp))
                    Sparkline(r.equity, Modifier.fillMaxWidth().height(58.dp), fillTop = Color(0x333DDC97))
                }
            }
        }
    }
}

// ── Cheva per-strategy sections (enable toggles + ADX gate) ──────────────

/**
 * Renders one editable section per strategy: header with the on/off toggle,
 * then that strategy's parameter rows (disabled-looking + locked when off).
 * Followed by the shared ADX gate params.
 */
@Composable
private fun ChevaStrategySections(
    item: StrategyItem,
    editedValues: Map<String, String>,
    onConfigChanged: (String, String) -> Unit
) {
    // For each id: read its on/off switch, collect its own param rows, and draw a section with a
    // header toggle. The rows after the loop collect the keys that no section claims.
    for (sid in chevaStrategyOrder) {
        val switchKey = "${sid}_enabled"
        // Precedence: the editor's value, then the original config value. A missing key counts as
        // on.
        val raw = editedValues[switchKey]
            ?: item.config.firstOrNull { it.first == switchKey }?.second
        // Example: "pullback_enabled" = "false" with no edit gives off, and an absent key gives
        // on. Any text other than "true" in any case, such as "1", gives off.
        val enabled = raw?.equals("true", true) ?: true

        // The switch key is dropped here so the header toggle is its only control. For breakout
        // this removes "breakout_enabled" from the fixed list.
        val params = chevaParamsFor(sid, item.config).filter { it.first != switchKey }

        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(7.dp)).background(Color(0xFF0D1116)).padding(horizontal = 9.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Header: name + toggle
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(chevaStrategyLabels[sid] ?: sid, color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Writes "true" or "false" into the editor map. doSave sends the key only if it
                // exists in item.config, and there it is parsed as a boolean because the original
                // value is one.
                AstroToggle(enabled, { onConfigChanged(switchKey, if (it) "true" else "false") })
            }

            // Parameter rows — dimmed and read-only when the strategy is off
            if (params.isNotEmpty()) {
                // At 0.45 alpha the rows stay visible but look off.
                Column(Modifier.alpha(if (enabled) 1f else 0.45f)) {
                    // When off, edits are dropped before they reach the map. The fields still take
                    // input, but their value stays at the map or config value.
                    val editFn: (String, String) -> Unit = { k, v -> if (enabled) onConfigChanged(k, v) }
                    // Two fields per row; an odd last field gets a spacer in EditableParamRow so
                    // it takes half the width.
                    params.chunked(2).forEach { row -> EditableParamRow(row, editedValues, editFn) }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
    }

    // ── Shared ADX gate params ──
    val shared = chevaSharedParams(item.config)
    // Every key no section claims lands here under the ADX GATE heading. Its edits are not gated
    // by any toggle.
    if (shared.isNotEmpty()) {
        Text("ADX GATE", color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(5.dp))
        // Shared fields write straight into the same editor map as the sections.
        shared.chunked(2).forEach { row -> EditableParamRow(row, editedValues) { k, v -> onConfigChanged(k, v) } }
    }
}

/**
 * Inline editor for one strategy. values is the edit map, seeded from the general and SL/TP
 * groups, so inert keys and "enabled"/"mode" are left out. busy, notice, noticeError and
 * confirmReset drive the buttons, the message and the dialog. All are keyed by backendKey. The
 * Simpan button runs doSave, and the dialog's Reset button runs doReset; both write back into
 * these same state objects.
 */
@Composable
private fun StrategyEditorCard(strategy: StrategyItem, metrics: EngineMetrics? = null) {
    val context = LocalContext.current
    // Built once per editor from the application context, and used only by doSave and doReset.
    val api = remember { AstroApi(AppPrefs(context.applicationContext)) }
    val scope = rememberCoroutineScope()

    // Regrouped whenever strategy.config changes. values is keyed only on backendKey, so a new
    // config while the editor is open does not replace typed or saved values, and fields read the
    // map before config.
    val groups = remember(strategy.config) {
        categorizeStrategyFields(strategy.config, inertKeysFor(strategy.backendKey))
    }
    // Later pairs win on duplicate keys when the two groups are merged into one map.
    val values = remember(strategy.backendKey) { mutableStateOf((groups.first + groups.second).toMap()) }
    val busy = remember(strategy.backendKey) { mutableStateOf(false) }
    val notice = remember(strategy.backendKey) { mutableStateOf<String?>(null) }
    val noticeError = remember(strategy.backendKey) { mutableStateOf(false) }
    val confirmReset = remember(strategy.backendKey) { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().padding(bottom = 9.dp).clip(RoundedCornerShape(7.dp))
            .background(Color(0xFF11161B)).padding(horizontal = 9.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            if (strategy.active) "Status: ACTIVE" else "Status: INACTIVE / OFF",
            color = if (strategy.active) AstroColors.green else AstroColors.muted, fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold
        )
        if (groups.first.isEmpty() && groups.second.isEmpty() && groups.third.isEmpty()) {
            Text("Parameter belum tersedia", color = AstroColors.mutedDim, fontSize = 10.5.sp)
        } else {
            if (strategy.backendKey == "cheva") {
                // Cheva has its own sectioned layout; the generic groups below are skipped for it.
                Spacer(Modifier.height(3.dp))
                // Each edit builds a new map with one key replaced, so the state change makes the
                // fields recompose. Cheva toggles and fields share this map with the save path.
                ChevaStrategySections(strategy, values.value) { k, v -> values.value = values.value + (k to v) }
            }
            if (strategy.backendKey != "cheva" && groups.first.isNotEmpty()) {
                Spacer(Modifier.height(3.dp)); Text("GENERAL", color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(5.dp))
                groups.first.chunked(2).forEach { row -> EditableParamRow(row, values.value) { k, v -> values.value = values.value + (k to v) } }
            }
            if (strategy.backendKey != "cheva" && groups.second.isNotEmpty()) {
                Spacer(Modifier.height(3.dp)); Text("SL / TP", color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(5.dp))
                groups.second.chunked(2).forEach { row -> EditableParamRow(row, values.value) { k, v -> values.value = values.value + (k to v) } }
                // Matches the display name "Aries" exactly, not backendKey, so a differently cased
                // name gets no estimate.
                if (strategy.name == "Aries") {
                    Spacer(Modifier.height(5.dp))
                    // The estimate reads the live edit map, so it updates as the user types. Text
                    // that doesn't parse, or a missing ATR, shows the fallback line.
                    val atr = metrics?.atrM5
                    val sl = values.value["sl_r"]?.toDoubleOrNull()
                    val tp = values.value["tp_r"]?.toDoubleOrNull()
                    // SL dollars = sl_r × atrM5. Example: sl_r 1.5, tp_r 9 and ATR 2.4 give "SL
                    // 1.5R ≈ $3.60 · TP 9R ≈ $21.60 (ATR M5 $2.40, per 0,01 lot)".
                    if (atr != null && sl != null && tp != null) {
                        Text(
                            "SL ${fmtBound(sl)}R ≈ ${fmtUsd(sl * atr)} · TP ${fmtBound(tp)}R ≈ ${fmtUsd(tp * atr)} (ATR M5 ${fmtUsd(atr)}, per 0,01 lot)",
                            color = AstroColors.muted, fontSize = 10.5.sp
                        )
                    } else {
                        Text("Estimasi \$ SL/TP muncul saat ATR M5 tersedia (mesin mengevaluasi).", color = AstroColors.mutedDim, fontSize = 10.5.sp)
                    }
                    Spacer(Modifier.height(3.dp))
                    Text("Penjaga TP: TP 9R di luar range hari itu dipangkas ke ujung range bila jaraknya masih > SL; bila tidak, TP 9R dipertahankan (bukan batal entry).", color = AstroColors.muted, fontSize = 10.5.sp)
                }
            }
            if (groups.third.isNotEmpty()) {
                Spacer(Modifier.height(3.dp)); Text("INDICATOR PARAMETERS (READ-ONLY)", color = AstroColors.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(5.dp))
                groups.third.chunked(2).forEach { row -> ReadonlyParamRow(row) }
            }
            Spacer(Modifier.height(7.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Reset only opens the confirm dialog. Both buttons are disabled while busy, so a
                // save and a reset can't overlap from this card.
                Box(
                    Modifier.weight(1f).height(37.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF24282E))
                        .clickable(enabled = !busy.value) { confirmReset.value = true },
                    contentAlignment = Alignment.Center
                ) { Text("Reset", color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                // Tapping Simpan runs doSave with the card's state objects. doSave sets busy only
                // after local checks pass, so a validation error leaves the button as it is.
                Box(
                    Modifier.weight(1f).height(37.dp).clip(RoundedCornerShape(8.dp))
                        .background(Brush.horizontalGradient(listOf(Color(0xFFF7C64D), Color(0xFFF0B43A))))
                        .clickable(enabled = !busy.value) { doSave(strategy, scope, values, notice, noticeError, busy, api) },
                    contentAlignment = Alignment.Center
                ) { Text(if (busy.value) "Menyimpan..." else "Simpan", color = Color(0xFF1A1200), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            }
            // The notice stays until the next save or reset replaces it; editing fields does not
            // clear it.
            notice.value?.let { msg ->
                Spacer(Modifier.height(5.dp))
                Text(msg, color = if (noticeError.value) AstroColors.red else AstroColors.green, fontSize = 11.sp)
            }
        }
    }

    // Confirming runs doReset, which closes the dialog before the request starts.
    if (confirmReset.value) {
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            title = { Text("Reset ke default?", color = AstroColors.textStrong, fontSize = 13.sp) },
            text = { Text("Semua parameter ${strategyAgentRole(strategy.name)} kembali ke nilai default pabrik.", color = AstroColors.muted, fontSize = 11.5.sp) },
            confirmButton = { TextButton(onClick = { doReset(scope, confirmReset, busy, api, strategy, values, notice, noticeError) }) { Text("Reset") } },
            dismissButton = { TextButton(onClick = { confirmReset.value = false }) { Text("Batal") } },
            containerColor = AstroColors.card
        )
    }
}

// The strategy editor's top-level functions: small helpers that read and write
// the editor's state, and the two routines that save or reset strategy parameters against the server.
private fun readForm(state: MutableState<Map<String, String>>): Map<String, String> = state.value
/**
 * These helpers wrap each state object's value; doSave and doReset go through them rather than
 * touching the state directly.
 */
private fun writeForm(state: MutableState<Map<String, String>>, map: Map<String, String>) { state.value = map }
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value
private fun writeBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readNotice(state: MutableState<String?>): String? = state.value
private fun writeNotice(state: MutableState<String?>, s: String) { state.value = s }
private fun readNoticeError(state: MutableState<Boolean>): Boolean = state.value
private fun writeNoticeError(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readResetConfirm(state: MutableState<Boolean>): Boolean = state.value
private fun writeResetConfirm(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun setNotice(n: MutableState<String?>, e: MutableState<Boolean>, msg: String, err: Boolean) {
    writeNotice(n, msg); writeNoticeError(e, err)
}

/**
 * Converts every entry in the editor map, not only the edited ones, to the type of its original
 * config value, range-checks the edited numbers, and posts them in one request. Any local failure
 * returns before busy is set, so no request is made. On the server's reply it either confirms,
 * reverts the rejected keys, or shows a failure notice.
 */
private fun doSave(item: StrategyItem, scope: CoroutineScope,
                   form: MutableState<Map<String, String>>, notice: MutableState<String?>,
                   noticeError: MutableState<Boolean>, busy: MutableState<Boolean>,
                   api: AstroApi) {
    val out = JSONObject()
    for ((k, v) in readForm(form)) {
        // Keys absent from item.config are skipped, such as a Cheva toggle whose key the config
        // never had.
        val orig = item.config.firstOrNull { it.first == k }?.second ?: continue
        val parsed: Any? = when {
            // Boolean originals never fail: any text other than "true" in any case is sent as
            // false.
            isBoolValue(orig) -> v.equals("true", ignoreCase = true)
            // Whole-number text such as "-3" becomes an Int and other text a Double: "1.5" gives
            // 1.5 and "abc" gives null. Text like "3000000000" matches the pattern but overflows
            // Int, so it also gives null and fails.
            orig.toDoubleOrNull() != null -> if (Regex("-?\\d+").matches(v)) v.toIntOrNull()
            else v.toDoubleOrNull()
            else -> v
        }
        // The first invalid value stops the whole save and names that key.
        if (parsed == null) {
            setNotice(notice, noticeError, "Nilai $k tidak valid.", true); return
        }
        // Pre-check client terhadap range server
        // → error terlokalisasi di field, bukan error umum sesudah round-trip.
        // Field yang TIDAK disentuh lolos tanpa cek (hanya field yang diedit).
        if (parsed is Number && v != orig) {
            // With no spec, or no min or max, that side is unchecked. The "edited" test above
            // compares text, so "1.0" against an original "1" counts as edited.
            val spec = item.paramSpecs[k]
            val dv = parsed.toDouble()
            val lo = spec?.min
            val hi = spec?.max
            // Example: a spec of min 0.5 and max 5 with "7" typed gives the notice "Nilai sl_r 7
            // di luar batas server 0.5–5".
            if ((lo != null && dv < lo) || (hi != null && dv > hi)) {
                val rng = when {
                    lo != null && hi != null -> "batas server ${fmtBound(lo)}–${fmtBound(hi)}"
                    lo != null -> "minimal ${fmtBound(lo)}"
                    hi != null -> "maksimal ${fmtBound(hi)}"
                    else -> "di luar batas server"
                }
                setNotice(notice, noticeError, "Nilai $k $v di luar $rng.", true)
                return
            }
        }
        out.put(k, parsed)
    }
    // Reached when no entry survived the skip above, for example an empty map or keys that match
    // none of item.config.
    if (out.length() == 0) {
        setNotice(notice, noticeError, "Tidak ada parameter yang bisa diubah.", true); return
    }
    // Set before launch so both buttons disable at once. The finally block clears it on every
    // path, the early return@launch included.
    writeBusy(busy, true)
    scope.launch {
        try {
            // The body is {"name": backendKey, "config": {converted values}}. A null response
            // falls to the generic failure branch.
            val res = api.postJson(
                "/api/v1/strategies/config",
                JSONObject().put("name", item.backendKey).put("config", out)
            )
            if (res?.optBoolean("ok") == true) {
                // `rejected` = field di luar batas yang ditolak server. Nilai yang ditolak
                // tidak tersimpan — kembalikan config efektif ke form + error yang menyebut field-nya.
                val rejected = ArrayList<String>()
                // Blank entries in "rejected" are ignored.
                res.optJSONArray("rejected")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val r = arr.optString(i, "")
                        if (r.isNotBlank()) rejected.add(r)
                    }
                }
                if (rejected.isNotEmpty()) {
                    // Only the rejected keys revert, using the config the server sends back;
                    // accepted keys keep what was typed. If no config comes back, the form stays
                    // as typed and the error still shows.
                    val effective = jsonToStringMap(res.optJSONObject("config"))
                    if (effective.isNotEmpty()) {
                        val revert = readForm(form).toMutableMap()
                        for (k in rejected) effective[k]?.let { revert[k] = it }
                        writeForm(form, revert)
                    }
                    setNotice(
                        notice, noticeError,
                        "Ditolak server: ${rejected.joinToString(", ")} " +
                            "(di luar batas). Nilai dikembalikan ke yang tersimpan.",
                        true
                    )
                    // Leaves the coroutine without the success notice; the finally block still
                    // clears busy.
                    return@launch
                }
                setNotice(notice, noticeError, "Parameter strategi tersimpan.", false)
            } else {
                setNotice(notice, noticeError, "Gagal menyimpan parameter.", true)
            }
        } catch (_: Exception) {
            // Any exception from the request ends here with the same message as a non-ok reply.
            setNotice(notice, noticeError, "Gagal menyimpan parameter.", true)
        } finally {
            writeBusy(busy, false)
        }
    }
}

/**
 * Closes the dialog and sets busy before the request. On success it rebuilds the edit map from the
 * server's config with the same grouping and inert keys used to seed it, so the returned config
 * replaces the typed values. On failure the map is left unchanged.
 */
private fun doReset(scope: CoroutineScope,
                    resetConfirm: MutableState<Boolean>, busy: MutableState<Boolean>,
                    api: AstroApi, item: StrategyItem,
                    form: MutableState<Map<String, String>>,
                    notice: MutableState<String?>,
                    noticeError: MutableState<Boolean>) {
    writeResetConfirm(resetConfirm, false)
    writeBusy(busy, true)
    scope.launch {
        try {
            val res = api.postJson(
                "/api/v1/strategies/reset",
                JSONObject().put("name", item.backendKey)
            )
            if (res?.optBoolean("ok") == true) {
                // If the reply has no config, the map becomes empty, and each field then shows its
                // value from strategy.config, since EditableParamRow falls back to it. Only the
                // general and SL/TP lists are used here, as in the seeding.
                val (edit, lock) = categorizeStrategyFields(
                    jsonToStringMap(res.optJSONObject("config")).toList(),
                    inertKeysFor(item.backendKey)
                )
                // Later pairs win on duplicate keys when the two lists are merged into one map.
                writeForm(form, (edit + lock).toMap())
                setNotice(notice, noticeError, "Parameter sudah kembali ke setelan pabrik.", false)
            } else {
                setNotice(notice, noticeError, "Gagal mereset parameter.", true)
            }
        } catch (_: Exception) {
            setNotice(notice, noticeError, "Gagal mereset parameter.", true)
        } finally {
            writeBusy(busy, false)
        }
    }
}

// Parameter rows that lay out editable and read-only key/value pairs side by side.

@Composable
private fun EditableParamRow(
    params: List<Pair<String, String>>,
    editorValues: Map<String, String>,
    onValueChange: (String, String) -> Unit
) {
    // Each pair's value comes from the editor map first and the config value second.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        params.forEach { (key, defaultVal) ->
            val value = editorValues[key] ?: defaultVal
            // The widget type follows the config value, not the current text: a boolean config
            // gets an ON/OFF picker that writes "true"/"false".
            if (isBoolValue(defaultVal)) {
                val isOn = value.equals("true", ignoreCase = true)
                LabeledPickerField(
                    label = key,
                    value = if (isOn) "ON" else "OFF",
                    options = listOf("ON", "OFF"),
                    onSelect = { onValueChange(key, if (it == "ON") "true" else "false") },
                    modifier = Modifier.weight(1f)
                )
            } else {
                // Free text goes straight into the map; doSave does the parsing and range checks.
                LabeledValueField(
                    label = key,
                    value = value,
                    onValueChange = { onValueChange(key, it) },
                    modifier = Modifier.weight(1f),
                    edgeDenseX = 10f,
                    edgeDenseY = 12f,
                    maxHeight = 30.dp,
                )
            }
        }
        // A single field takes only half of the row width.
        if (params.size == 1) Spacer(Modifier.weight(1f))
    }
}

/**
 * Same two-column layout as EditableParamRow, with one-line, ellipsised text and no input.
 */
@Composable
private fun ReadonlyParamRow(params: List<Pair<String, String>>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        params.forEach { (key, value) ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = key,
                    color = AstroColors.mutedDim,
                    fontSize = 9.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    text = value,
                    color = AstroColors.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
        }
        // Keeps a lone last field at half width, matching the editable rows.
        if (params.size == 1) Spacer(Modifier.weight(1f))
    }
}

/**
 * Label over value, left-aligned; the caller's weight makes the four stats share the row equally.
 */
@Composable
private fun BacktestStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, Arrangement.Top, Alignment.Start) {
        Text(label, color = AstroColors.muted, fontSize = 11.sp)
        Text(value, color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Per-native-strategy config fields that are treated as inert and hidden from the field list.
 */
private fun inertKeysFor(strategyKey: String): Set<String> = when (strategyKey) {
    "cancer",
    "virgo",
    "aries",
    "libra" -> setOf("logic", "trail_enable")
    "niejar" -> setOf("sl_atr_mult", "tp_atr_mult")
    else -> emptySet()
}

/**
 * Split a strategy's config fields into:
 *  - strategy-specific parameters (everything without a sl_ / tp_ / news_ prefix),
 *  - Guard/TP/News overrides (prefix sl_ / tp_ / news_),
 *  - a third list that is always empty.
 *
 * "enabled", "mode" and any key in [skipKeys] are dropped entirely.
 */
private fun categorizeStrategyFields(
    cfg: List<Pair<String, String>>,
    skipKeys: Set<String> = emptySet()
): Triple<List<Pair<String, String>>, List<Pair<String, String>>, List<Pair<String, String>>> {
    // The prefix test is case-sensitive startsWith, so "SL_x" counts as general.
    val prefixes = listOf("sl_", "tp_", "news_")
    val regional = ArrayList<Pair<String, String>>()
    val other = ArrayList<Pair<String, String>>()
    val unused = ArrayList<Pair<String, String>>()
    for ((k, v) in cfg) {
        // Example: enabled, mode, lookback and sl_r for "aries" give general [lookback] and SL/TP
        // [sl_r]. For "niejar", the keys sl_atr_mult and tp_atr_mult are skipped before the prefix
        // test.
        if (k == "enabled" || k == "mode" || k in skipKeys) continue
        if (prefixes.any { k.startsWith(it) }) regional.add(k to v) else other.add(k to v)
    }
    // General comes first and prefixed keys second, matching the GENERAL and SL / TP headings in
    // StrategyEditorCard. Input order is kept within each list.
    return Triple(other, regional, unused)
}

/**
 * Flattens a JSON object into strings for the editor map. JSON null values are dropped; numbers,
 * booleans and nested values are stored as their toString text, e.g. 1.5 becomes "1.5".
 */
private fun jsonToStringMap(obj: JSONObject?): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    // A null object gives an empty map. doSave then has nothing to revert, and doReset clears the
    // edit map.
    if (obj == null) return out
    val keys = obj.keys()
    while (keys.hasNext()) {
        val k = keys.next()
        val v = obj.get(k)
        // A key whose value is JSON null is left out, not stored as text.
        if (v != JSONObject.NULL) out[k] = v.toString()
    }
    return out
}

/**
 * Case-insensitive, so "True" counts; "1" and "yes" do not.
 */
private fun isBoolValue(v: String): Boolean = v.equals("true", true) || v.equals("false", true)

/**
 * Whole values lose their ".0": 5.0 gives "5", and 0.25 stays "0.25".
 */
private fun fmtBound(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

/**
 * Locale.US always gives a dot for decimals, e.g. 3.6 gives "$3.60" and -1.2 gives "$-1.20".
 */
private fun fmtUsd(v: Double): String = "$" + String.format(Locale.US, "%.2f", v)

/**
 * Breakout has no key prefix, so its keys are a fixed list: its switch plus lookback, body_atr and
 * max_chase_atr. Every other id takes the keys that start with the id and "_", so "retest_enabled"
 * goes to retest.
 */
private fun chevaParamsFor(sid: String, cfg: List<Pair<String, String>>): List<Pair<String, String>> =
    if (sid == "breakout") cfg.filter { it.first == "breakout_enabled" || it.first == "lookback" || it.first == "body_atr" || it.first == "max_chase_atr" }
    else cfg.filter { it.first.startsWith("${sid}_") }

// Fields that belong to none of the individual Cheva strategies.
private fun chevaSharedParams(cfg: List<Pair<String, String>>): List<Pair<String, String>> {
    // Gathers every key claimed by any of the six sections, including the switch keys.
    val specific = chevaStrategyOrder.flatMap { s -> chevaParamsFor(s, cfg).map { it.first } }.toSet()
    // Whatever is left is shared. Example: keys lookback, retest_enabled and one key matching no
    // section give only that last key.
    return cfg.filter { it.first !in specific }
}
