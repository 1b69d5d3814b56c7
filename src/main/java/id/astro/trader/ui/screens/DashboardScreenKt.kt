@file:JvmName("DashboardScreenKt")

package id.astro.trader.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import id.astro.trader.data.DashboardState
import id.astro.trader.data.StrategyItem
import id.astro.trader.data.VirgoLesson
import id.astro.trader.ui.components.AstroCard
import id.astro.trader.ui.theme.AstroColors
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject

internal val WaitingOrange = Color(0xFFF59E0B)
internal val NearReadyYellow = Color(0xFFFACC15)
private val AgentBrightGreen = Color(0xFF4ADE80)
private val dashboardOrder = listOf("Niejar", "Nathan", "Rauza", "Cheva", "Aries", "Cancer", "Virgo", "Libra")
private val agentCardOrder = listOf("Niejar", "Aries", "Virgo", "Libra", "Cancer", "Cheva", "Nathan", "Rauza")

@Composable
fun ActiveStrategiesCard(
    list: List<StrategyItem>,
    state: DashboardState,
    detail: JSONObject?,
    onStrategyDetail: (String) -> Unit,
    onDismiss: () -> Unit,
    lesson: VirgoLesson? = null,
) {
    val order = if (state.aiEnabled) agentCardOrder else dashboardOrder
    // Only strategies named in the chosen order are kept, matched case-insensitively. If none
    // match, the raw list is used as is. The cap of 8 gives at most two rows of four cards.
    val items = order
        .mapNotNull { name -> list.firstOrNull { it.name.equals(name, ignoreCase = true) } }
        .ifEmpty { list }
        .take(8)
    val statesByStrategy = items.associateWith { visualFor(it, state) }
    var modalStrategy by remember { mutableStateOf<StrategyItem?>(null) }
    // Border priority is ready or in-position first, then near-ready, then waiting. The red
    // variant wins only when a ready or in-position card itself has a red border.
    val hasReady = statesByStrategy.values.any {
        it.visual == StrategyVisual.READY || it.visual == StrategyVisual.IN_POSITION
    }
    val hasNearReady = statesByStrategy.values.any { it.visual == StrategyVisual.WAITING_NEAR }
    val hasWaitingSetup = statesByStrategy.values.any {
        it.visual == StrategyVisual.WAITING || it.visual == StrategyVisual.WAITING_NEAR
    }
    val strongHasRed = statesByStrategy.values.any {
        (it.visual == StrategyVisual.READY || it.visual == StrategyVisual.IN_POSITION) &&
            it.cardBorder == AstroColors.red
    }
    val dashboardBorder = when {
        hasReady -> if (strongHasRed) AstroColors.red else AstroColors.green
        hasNearReady -> NearReadyYellow
        hasWaitingSetup -> WaitingOrange
        else -> AstroColors.border
    }
    // The neutral border is used at full strength, while every status colour is softened to 65%
    // alpha.
    val cardBorder = if (dashboardBorder == AstroColors.border) AstroColors.border else dashboardBorder.copy(alpha = 0.65f)
    AstroCard(border = cardBorder, cornerDp = 11.dp) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Agen Trading", color = AstroColors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // The LLM badge needs engineMode to equal "full" exactly, matched
                // case-sensitively. A running bot with AI on but any other mode shows "Rule Base".
                if (state.botRunning && state.aiEnabled && state.engineMode == "full") {
                    StrategyReadyBadge("LLM", AgentBrightGreen, true)
                } else if (state.botRunning && state.aiEnabled) {
                    StrategyReadyBadge("Rule Base", NearReadyYellow)
                } else {
                    StrategyReadyBadge("AI OFF", dashboardBorder)
                }
            }
            Spacer(Modifier.height(7.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                items.chunked(4).forEach { rowItems ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        rowItems.forEach { item ->
                            val visualState = statesByStrategy.getValue(item)
                            // The lookup is exact-case, and a name with no role entry shows the
                            // strategy name itself.
                            val role = agentRoleByName[item.name] ?: item.name
                            val status = if (state.botStopped) "Bot stopped" else visualState.label
                            val agentCard = if (state.aiEnabled) {
                                state.aiAgents.firstOrNull { it.agent.equals(item.name, ignoreCase = true) }
                            } else null
                            // With no agent card, the nullable equals returns false, so a missing
                            // card never counts as an evaluator.
                            val isEvaluator = agentCard?.role.equals("Evaluator", ignoreCase = true)
                            // An unconfirmed card from a non-evaluator agent gets no verdict mark.
                            // Confirmed and evaluator cards pass their mark through unchanged.
                            val rawMark = if (agentCard == null || agentCard.confirmed || isEvaluator) {
                                agentCard?.verdictMark.orEmpty()
                            } else ""
                            val markInfo = agentCardMark114(
                                label = visualState.label,
                                rawMark = rawMark,
                                inPosition = !state.noTrade,
                                role = role,
                            )
                            // With AI off, no corner mark is drawn and the colour is muted,
                            // whatever agentCardMark114 returned.
                            val cornerMark = if (state.aiEnabled) markInfo.first else ""
                            val markColor = if (state.aiEnabled) markInfo.second else AstroColors.muted
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(44.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(visualState.background)
                                    .border(1.dp, visualState.cardBorder.copy(alpha = 0.65f), RoundedCornerShape(6.dp))
                                    .clickable { modalStrategy = item; onStrategyDetail(item.backendKey) },
                                contentAlignment = Alignment.TopStart,
                            ) {
                                Canvas(Modifier.matchParentSize()) {
                                    val inset = 6.dp.toPx()
                                    val width = size.width - inset
                                    // The top band spans from 6dp to size.width - 6dp, so a box
                                    // 12dp wide or narrower has nothing to draw and the canvas
                                    // stays empty.
                                    if (width <= inset) return@Canvas
                                    val voleMaxDepth = 1.dp.toPx()
                                    val voleMidDepth = 5.dp.toPx()
                                    val voleSliceCount = 40
                                    val fadeRatio = 0.16f
                                    // This fills a band hanging from the top edge. It is 1dp deep
                                    // (voleMaxDepth) at both ends and 5dp (voleMidDepth) along the
                                    // middle, and the change is eased with a sine curve over the
                                    // first and last 16% of the span.
                                    val path = Path().apply {
                                        moveTo(inset, 0f)
                                        // The range is inclusive, so 41 points are placed. At i =
                                        // 3, progress is 0.075, taper is sin(0.469 * PI/2) ≈ 0.68
                                        // and the depth is 1 + 4 * 0.68 ≈ 3.7dp.
                                        for (i in 0..voleSliceCount) {
                                            val progress = i / voleSliceCount.toFloat()
                                            val x = inset + (width - inset) * progress
                                            val taper = when {
                                                progress < fadeRatio -> sin((progress / fadeRatio) * (PI / 2f)).toFloat()
                                                progress > (1f - fadeRatio) -> sin(((1f - progress) / fadeRatio) * (PI / 2f)).toFloat()
                                                else -> 1f
                                            }
                                            lineTo(x, voleMaxDepth + (voleMidDepth - voleMaxDepth) * taper)
                                        }
                                        // This rises back to the top edge at the right end, and
                                        // close() returns to the start point at (inset, 0) to seal
                                        // the shape.
                                        lineTo(width, 0f)
                                        close()
                                    }
                                    drawPath(path, visualState.cardBorder)
                                }
                                if (cornerMark.isNotBlank()) {
                                    // The arrow and pause glyphs sit 7dp down, while every other
                                    // mark sits 3dp down.
                                    val markTopPadding = when (cornerMark) {
                                        "▲", "▶", "▼", "❚❚" -> 7.dp
                                        else -> 3.dp
                                    }
                                    VerdictMarkIcon114(
                                        cornerMark,
                                        markColor,
                                        Modifier.align(Alignment.TopEnd).padding(top = markTopPadding, end = 4.dp),
                                        state.botRunning,
                                    )
                                }
                                Column(
                                    modifier = Modifier.fillMaxSize().padding(start = 6.dp, top = 6.dp, end = 3.dp, bottom = 4.dp),
                                    verticalArrangement = Arrangement.Center,
                                ) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth().then(if (cornerMark.isNotBlank()) Modifier.padding(end = 12.dp) else Modifier),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        val titleColor = visualState.nameColor
                                            ?: if (visualState.visual == StrategyVisual.READY || visualState.visual == StrategyVisual.IN_POSITION) Color.White else visualState.accent
                                        Text(
                                            role,
                                            modifier = Modifier.weight(1f),
                                            color = titleColor,
                                            fontSize = 9.5.sp,
                                            fontWeight = FontWeight.Bold,
                                            lineHeight = 13.sp,
                                            maxLines = 1,
                                        )
                                        if (visualState.visual == StrategyVisual.READY) {
                                            Text(
                                                text = if (item.signalSide == "SELL") "▼" else "▲",
                                                color = if (item.signalSide == "SELL") AstroColors.red else AstroColors.green,
                                                fontSize = 10.sp,
                                                fontWeight = FontWeight.Bold,
                                                lineHeight = 10.sp,
                                            )
                                        }
                                    }
                                    // A stopped bot always mutes the status. With AI on it is
                                    // white, and otherwise it follows the card's own name colour
                                    // or accent.
                                    val statusColor = when {
                                        state.botStopped -> AstroColors.muted
                                        state.aiEnabled -> Color.White
                                        else -> visualState.nameColor ?: if (visualState.visual == StrategyVisual.READY || visualState.visual == StrategyVisual.IN_POSITION) Color.White else visualState.accent
                                    }
                                    val italic = visualState.visual == StrategyVisual.CLOSED ||
                                        (!state.aiEnabled && (visualState.visual == StrategyVisual.SCANNING || visualState.visual == StrategyVisual.STOPPED))
                                    Text(
                                        text = status,
                                        color = statusColor,
                                        fontSize = 8.5.sp,
                                        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
                                        fontWeight = FontWeight.Normal,
                                        lineHeight = 13.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                        // Spacers pad a short last row so each card keeps a quarter of the width.
                        // For example, 6 items give a second row of 2 cards and 2 spacers.
                        repeat(4 - rowItems.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }

    modalStrategy?.let { selected ->
        val visualState = visualFor(selected, state)
        // Detail hanya dipakai kalau name-nya kosong atau sama dengan backendKey strategi yang dipilih.
        val safeDetail = detail?.let {
            // A detail whose name belongs to another strategy becomes null here. Every field below
            // then falls back to the values carried on the selected StrategyItem.
            val returnedName = it.optString("name")
            if (returnedName.isBlank()) {
                it
            } else {
                if (it.optString("name") == selected.backendKey) {
                    it
                } else {
                    null
                }
            }
        }
        val indicatorsDyn = safeDetail?.optJSONArray("indicators")
        // Non-object entries in the indicators array still count toward the total but never toward
        // the ready count.
        val totalIndicators = indicatorsDyn?.length() ?: selected.indicators.size
        val readyIndicators = if (indicatorsDyn != null) {
            (0 until indicatorsDyn.length()).count { indicatorsDyn.optJSONObject(it)?.optBoolean("ok") == true }
        } else selected.indicators.count { it.ok }
        val direction = safeDetail?.optJSONObject("direction")
        val allowedArr = direction?.optJSONArray("allowed_sides")
        val allowed = if (allowedArr != null) {
            (0 until allowedArr.length()).map { allowedArr.optString(it, "").uppercase() }
        } else emptyList()
        val dynamicAllowed = allowed.filter { it.isNotBlank() }
        val effectiveAllowed = dynamicAllowed.ifEmpty { selected.allowedSides }
        // A missing or non-numeric key makes optDouble return NaN. NaN is filtered out so the
        // strategy's own trigger is used instead.
        val dynamicBuy = direction?.optDouble("buy_trigger")?.takeIf { !it.isNaN() } ?: selected.buyTrigger
        val dynamicSell = direction?.optDouble("sell_trigger")?.takeIf { !it.isNaN() } ?: selected.sellTrigger
        val dynamicEma = direction?.optDouble("ema")?.takeIf { !it.isNaN() } ?: selected.ema
        // The side is chosen in priority order. The open trade's side wins only when this strategy
        // is the one trading, then the live signal side, then the detail's active_side, then the
        // single allowed side; otherwise it is empty.
        val effectiveActiveSide = (direction?.optString("active_side") ?: "").uppercase().let {
            if (state.noTrade.not() && selected.name.equals(state.tradeStrategy, ignoreCase = true)) {
                // Untuk strategi yang sedang open order, side diambil dari trade_side backend.
                state.tradeSide.uppercase()
            } else if (selected.hasSignal && selected.signalSide.isNotBlank()) {
                selected.signalSide.uppercase()
            } else if (it.isNotBlank()) it else if (effectiveAllowed.size == 1) effectiveAllowed.first() else ""
        }
        val config = safeDetail?.optJSONObject("config")
        val indicatorCount = indicatorsDyn?.length() ?: selected.indicators.size
        // This collects the names of indicators that are not ready and keeps the first three
        // non-blank ones. For example, RSI, MACD, ATR and ADX not ready gives "Menunggu RSI + MACD
        // + ATR (1/5)".
        val displayIndicatorNames = buildList {
            val arr = indicatorsDyn
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    if (!item.optBoolean("ok", false)) add(item.optString("name", ""))
                }
            } else {
                selected.indicators.filterNot { it.ok }.forEach { add(it.name) }
            }
        }.filter { it.isNotBlank() }.take(3)
        val statusText = when {
            // A total of zero never counts as ready. In that case the status falls through to the
            // card label, or to the loading text while no detail is available.
            totalIndicators > 0 && readyIndicators >= totalIndicators -> "Signal siap (${readyIndicators}/${totalIndicators})"
            displayIndicatorNames.isNotEmpty() -> "Menunggu ${displayIndicatorNames.joinToString(" + ")} (${readyIndicators}/${totalIndicators})"
            safeDetail != null -> visualState.label
            else -> "Memuat detail..."
        }
        val bias = when {
            // Only a single allowed side gives a one-way bias, and two or more sides give DUAL
            // SIDE.
            effectiveAllowed.size == 1 && effectiveAllowed.first() == "BUY" -> "LONG ONLY"
            effectiveAllowed.size == 1 && effectiveAllowed.first() == "SELL" -> "SHORT ONLY"
            effectiveAllowed.isEmpty() -> "MENUNGGU ARAH"
            else -> "DUAL SIDE"
        }
        // Locale.US keeps a dot as the decimal separator on every device locale. For example,
        // 1234.5 is shown as "1234.50".
        val buyTriggerText = dynamicBuy?.let { String.format(Locale.US, "%.2f", it) } ?: "-"
        val sellTriggerText = dynamicSell?.let { String.format(Locale.US, "%.2f", it) } ?: "-"
        // Closing the dialog clears the local selection and notifies the caller. The header row
        // click below does the same.
        Dialog(onDismissRequest = { modalStrategy = null; onDismiss() }) {
            Surface(color = AstroColors.card, shape = RoundedCornerShape(16.dp), border = BorderStroke(1.dp, AstroColors.border)) {
                Column(
                    Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { modalStrategy = null; onDismiss() },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The leading 24dp spacer matches the 24dp close glyph box, and the
                        // weighted spacer pushes the × to the end.
                        Spacer(Modifier.width(24.dp))
                        Spacer(Modifier.weight(1f))
                        val closeColor = if (selected.strongSignal || selected.visual == StrategyVisual.IN_POSITION || selected.visual == StrategyVisual.CLOSED) AstroColors.text else AstroColors.muted
                        Text("×", color = closeColor, fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp, modifier = Modifier.size(24.dp).wrapContentSize(Alignment.CenterEnd))
                    }
                    Column(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState()).padding(top = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Text(selected.name, modifier = Modifier.weight(1f), color = AstroColors.text, fontSize = 17.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp)
                            StrategyReadyBadge(visualState.label, visualState.accent, visualState.strongSignal)
                        }
                        Text(visualState.description, color = AstroColors.muted, fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Bold)
                        Text("Syarat aktif: ${selected.conditions}", color = AstroColors.badge, fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Bold)
                        ActiveStrategyRow("Arah modal", bias, if (bias == "DUAL SIDE") AstroColors.badge else if (bias == "MENUNGGU ARAH") AstroColors.muted else strategySideColor(effectiveActiveSide, effectiveAllowed))
                        ActiveStrategyRow("TF / Pair", "${selected.timeframe} / ${selected.symbol.uppercase()}", AstroColors.textStrong)
                        ActiveStrategyRow("Buy trigger", buyTriggerText, AstroColors.green)
                        ActiveStrategyRow("Sell trigger", sellTriggerText, AstroColors.red)
                        ActiveStrategyRow("EMA realtime", String.format(Locale.US, "%.2f", dynamicEma), AstroColors.textStrong)
                        // The ready count is capped at the indicator count so the fraction never
                        // reads above 1.
                        ActiveStrategyRow("Indikator ready", "${readyIndicators.coerceAtMost(indicatorCount)}/$indicatorCount", if (readyIndicators >= totalIndicators && totalIndicators > 0) AstroColors.green else AstroColors.muted)
                        ActiveStrategyRow("Status", statusText, visualState.accent)
                        // The lesson block appears only when the lesson's strategy matches this
                        // strategy's name, compared case-insensitively.
                        if (lesson != null && selected.name.equals(lesson.strategy, ignoreCase = true)) {
                            val quality = lesson.statusLabel()
                            Spacer(Modifier.height(2.dp))
                            Text("Hasil Studi Urgan Tadi Malam", color = AstroColors.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            ActiveStrategyRow("Signal urgan", lesson.signalText(), AstroColors.text)
                            ActiveStrategyRow("Status", quality.label, quality.color)
                            ActiveStrategyRow("Hasil study", lesson.resultText(), quality.color)
                            ActiveStrategyRow("Lesson", lesson.note, AstroColors.text)
                        }
                    }
                }
            }
        }
    }
}
