package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.astro.trader.data.DashboardState
import id.astro.trader.data.StrategyItem
import id.astro.trader.data.VirgoLesson
import id.astro.trader.data.formatR
import id.astro.trader.ui.theme.AstroColors

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders the scrollable body of one strategy card. Threshold, side and indicator values arrive
 * already derived, and this function only formats them. When detail is null, item fields are shown
 * instead.
 */
@Composable
private fun ActiveStrategiesCardContent(
    state: DashboardState,
    visual: StrategyVisualState,
    statusDetail: String,
    item: StrategyItem,
    detail: JSONObject?,
    virgoTopLesson: VirgoLesson?,
    sides: List<String>,
    dBuy: Double?,
    dSell: Double?,
    detailIndicators: JSONArray?,
    indicatorCount: Int,
    directionLabel: String,
    plannedSide: String,
    buyText: String,
    sellText: String,
    dEma: Double?,
    dMet: Int,
    dTotal: Int,
) {
                            Column(
                                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 16.dp),
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                // Live AI agent monitor block for this strategy.
                                val expCard = if (state.aiEnabled) state.aiAgents.firstOrNull { it.agent.equals(item.name, true) } else null
                                // The agent block appears only when AI is enabled, an agent's name
                                // matches the strategy name (case-insensitive), and that agent has
                                // live lines or monitor data. Otherwise the whole block is
                                // skipped.
                                if (expCard != null && (expCard.liveLines.isNotEmpty() || expCard.monitorData.isNotEmpty())) {
                                    // Standby overrides both the header text and the tint chosen
                                    // below, ahead of the waiting state.
                                    val evalStandby1058 = agentModalStandby1058(state.noTrade)
                                    // An unconfirmed non-Evaluator agent is still waiting for its verdict.
                                    val showValid = !expCard.confirmed && !expCard.role.equals("Evaluator", true)
                                    // A non-blank verdictLabel is used as given. Otherwise agree,
                                    // agree_up and agree_down map to SETUJU, reject maps to TOLAK,
                                    // and any other value, including blank, maps to MENUNGGU.
                                    val expVerdict = expCard.verdictLabel.ifBlank {
                                        when (expCard.verdict) {
                                            "agree", "agree_up", "agree_down" -> "SETUJU"
                                            "reject" -> "TOLAK"
                                            else -> "MENUNGGU"
                                        }
                                    }
                                    // While waiting, the direction is always empty. Otherwise
                                    // agree_up and agree_down (trimmed, any case) take precedence
                                    // over the explicit direction field, which in turn takes
                                    // precedence over the arrow mark.
                                    val arah = if (!showValid) {
                                        when {
                                            expCard.verdict.trim().lowercase(Locale.ROOT) == "agree_up" -> "BUY"
                                            expCard.verdict.trim().lowercase(Locale.ROOT) == "agree_down" -> "SELL"
                                            expCard.direction.isNotBlank() -> expCard.direction.uppercase(Locale.ROOT)
                                            expCard.verdictMark == "▲" -> "BUY"
                                            expCard.verdictMark == "▼" -> "SELL"
                                            else -> ""
                                        }
                                    } else ""
                                    val role = expCard.role
                                    // While waiting, status, verdict and confidence are passed
                                    // blank or null, so the role label is built from role,
                                    // activity, strategy and live lines only.
                                    val roleDesc = agentRoleLabel1039(
                                        displayRole = role,
                                        validatorStatus = if (showValid) null else expCard.status,
                                        verdict = if (showValid) "" else expCard.verdict,
                                        direction = arah,
                                        confidence = if (showValid) "" else expCard.confidence,
                                        activity = expCard.activity,
                                        strategyLabel = expCard.strategyLabel,
                                        liveLines = expCard.liveLines,
                                    )
                                    // Built from the raw direction field, not from arah. For
                                    // example, label SETUJU, direction BUY and confidence 72 give
                                    // "SETUJU BUY (72)". Blank parts drop out with their
                                    // separators.
                                    val agentSnapshot = expVerdict + (if (expCard.direction.isNotBlank()) " " + expCard.direction else "") + (if (expCard.confidence.isNotBlank()) " (" + expCard.confidence + ")" else "")
                                    // Monitor rows are matched by exact, case-sensitive label, and
                                    // the first match wins. A missing row yields an empty string.
                                    val cardVonis = expCard.monitorData.firstOrNull { it.label == "Vonis" }?.value.orEmpty()
                                    val cardAlasan = expCard.monitorData.firstOrNull { it.label == "Skor" }?.value.orEmpty()
                                    val cardFokus = expCard.monitorData.firstOrNull { it.label == "Strategi" }?.value.orEmpty()
                                    val llmDecision = state.llmDecision
                                    val opVerdict = operativeModalVerdict1060(
                                        role = role,
                                        operative = state.operative,
                                        roleDesc = roleDesc,
                                        agentSnapshot = agentSnapshot,
                                        cardVonis = cardVonis,
                                        cardAlasan = cardAlasan,
                                        cardFokus = cardFokus,
                                        standby = evalStandby1058,
                                        waiting = showValid,
                                    )
                                    // The operative verdict takes precedence. The LLM-based
                                    // verdict is computed only when it is null, and llmValid is
                                    // false when there is no decision.
                                    val modalVerdict = opVerdict ?: llmModalVerdict1059(
                                        role = role,
                                        engineMode = state.engineMode,
                                        llmAction = llmDecision?.action,
                                        llmValid = llmDecision?.validatorOk == true,
                                        roleDesc = roleDesc,
                                        agentSnapshot = agentSnapshot,
                                        cardVonis = cardVonis,
                                        cardAlasan = cardAlasan,
                                        cardFokus = cardFokus,
                                        standby = evalStandby1058,
                                        waiting = showValid,
                                    )
                                    // Header precedence is standby, then waiting, then the role
                                    // label text, then the same text as agentSnapshot.
                                    val avH = if (evalStandby1058) "Standby"
                                        else if (showValid) "Menunggu"
                                        else roleDesc?.first ?: (expVerdict + (if (expCard.direction.isNotBlank()) " " + expCard.direction else "") + (if (expCard.confidence.isNotBlank()) " (" + expCard.confidence + ")" else ""))
                                    // Tint precedence follows the header. A null role label falls
                                    // back to a colour derived from the verdict text.
                                    val avC = when {
                                        evalStandby1058 || showValid -> AstroColors.muted
                                        roleDesc?.second == AgentLabelTint.BUY -> Color(0xFF3DDC97)
                                        roleDesc?.second == AgentLabelTint.SELL -> Color(0xFFFF5C69)
                                        roleDesc?.second == AgentLabelTint.EXECUTE -> Color(0xFFFACC15)
                                        roleDesc?.second == AgentLabelTint.NEUTRAL -> AstroColors.muted
                                        else -> agentVerdictColor113(expVerdict)
                                    }
                                    // When a modal verdict exists, its main line replaces the
                                    // prefix-plus-header line, and avH and avC are not used.
                                    if (modalVerdict != null) {
                                        val vTint = when (modalVerdict.mainTint) {
                                            AgentLabelTint.BUY -> Color(0xFF3DDC97)
                                            AgentLabelTint.SELL -> Color(0xFFFF5C69)
                                            AgentLabelTint.EXECUTE -> Color(0xFFFACC15)
                                            AgentLabelTint.NEUTRAL -> AstroColors.muted
                                        }
                                        Text(modalVerdict.mainLine, color = vTint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                        if (modalVerdict.sensorLine.isNotBlank()) Text(modalVerdict.sensorLine, color = AstroColors.muted, fontSize = 11.sp)
                                    } else {
                                        Text(modalVerdictPrefix1058(expCard.role) + avH, color = avC, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    }
                                    // The clock is shown in broker time using the configured UTC
                                    // offset. The relative part is appended only when it is
                                    // non-blank.
                                    val tsClock = brokerClock113(expCard.lastEvalAt, state.brokerUtcOffsetMin)
                                    val tsRel = agentAgo113(expCard.lastEvalAt)
                                    Text("Terakhir dicek $tsClock (waktu server)" + (if (tsRel.isBlank()) "" else " · $tsRel") + " · ${state.aiTicksEvaluated} tick · ${state.aiSignalsEvaluated} sinyal dinilai", color = AstroColors.muted, fontSize = 11.sp)
                                    // Each live line is normalized before display. The raw list
                                    // itself is not changed.
                                    expCard.liveLines.forEach { raw ->
                                        val ln = normalizeRegimeGateLine1060(raw)
                                        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0x143B82F6)).border(1.dp, Color(0x8060A5FA), RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 5.dp), contentAlignment = Alignment.TopStart) {
                                            Text(ln, color = AstroColors.text, fontSize = 12.sp, lineHeight = 15.sp)
                                        }
                                    }
                                    if (expCard.monitorData.isNotEmpty()) {
                                        // The header text comes from the modal verdict when
                                        // present, else a fixed default.
                                        Text(modalVerdict?.monitorHeader ?: "Data nyata terakhir", color = Color(0xFF60A5FA), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                                        expCard.monitorData.forEach { m ->
                                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                                // Only the "Vonis" row is relabelled. All other rows
                                                // keep their own label.
                                                val rowLabel = if (m.label == "Vonis") modalVerdict?.vonisRowLabel ?: modalVonisRowLabel1058(expCard.role, modalVerdict != null) else m.label
                                                Text(rowLabel, color = AstroColors.muted, fontSize = 11.sp)
                                                Text(monitorRowValue1039(m.label, m.value), color = Color(0xFFFBBF24), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                            }
                                        }
                                    }
                                    // The header timestamp falls back to the operative bar
                                    // timestamp when lastEvalAt is blank, and to an empty string
                                    // when there is no operative.
                                    Text(
                                        llmNoteHeader1060(expCard.llmNoteBarTs, expCard.llmNoteAt, expCard.lastEvalAt.ifBlank { state.operative?.barTs ?: "" }, state.brokerUtcOffsetMin),
                                        color = Color(0xFF60A5FA), fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
                                    )
                                    if (expCard.llmNote.isNotBlank()) {
                                        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0x143B82F6)).border(1.dp, Color(0x8060A5FA), RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 5.dp), contentAlignment = Alignment.TopStart) {
                                            Text(expCard.llmNote, color = AstroColors.text, fontSize = 12.sp, lineHeight = 15.sp)
                                        }
                                    } else {
                                        Text("Belum ada penilaian LLM.", color = AstroColors.muted, fontSize = 11.sp)
                                    }
                                    val cardLlmShow = state.llmDecision
                                    // Visibility is decided by the same source that produced the
                                    // verdict, either the operative path or the supervisor/LLM
                                    // path.
                                    val llmBlock = if (opVerdict != null) operativeLlmDetailVisible1060(state.operative, cardLlmShow)
                                        else supervisorLlmBlockVisible1058(modalVerdict, cardLlmShow)
                                    if (expCard.role.equals("Supervisor", true) && llmBlock) {
                                        // Reaching this line requires state.llmDecision to be
                                        // non-null. A null here throws.
                                        val decision = cardLlmShow!!
                                        Spacer(Modifier.height(6.dp))
                                        Text("Keputusan LLM", color = Color(0xFF60A5FA), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                                        Text(decision.action + " · " + decision.confidence + "% · " + (decision.strategy.ifBlank { "-" }), color = AstroColors.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                        if (decision.reason.isNotBlank()) Text(decision.reason, color = AstroColors.muted, fontSize = 11.sp, lineHeight = 14.sp)
                                        // Uses the US locale so the decimal separator is always a
                                        // dot, for example 1.5 gives "1.50". A missing value shows
                                        // "-".
                                        val llmSl = decision.sl?.let { String.format(Locale.US, "%.2f", it) } ?: "-"
                                        val llmTp = decision.tp?.let { String.format(Locale.US, "%.2f", it) } ?: "-"
                                        val llmLot = decision.lot?.let { String.format(Locale.US, "%.2f", it) } ?: "-"
                                        Text("SL $llmSl · TP $llmTp · lot $llmLot", color = AstroColors.muted, fontSize = 11.sp)
                                    }
                                }
                                // READY and IN_POSITION labels are drawn white. Every other state
                                // uses the visual's accent colour.
                                Text(visual.label, color = if (visual.visual == StrategyVisual.READY || visual.visual == StrategyVisual.IN_POSITION) Color.White else visual.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Text(statusDetail, color = AstroColors.muted, fontSize = 11.sp)
                                // Stage comes from server detail when non-blank, then from the
                                // item, then "-". The role label falls back to the strategy name.
                                Text("${agentRoleByName[item.name] ?: item.name} · XAUUSD · ${(detail?.optString("stage") ?: "").ifBlank { item.stage.ifBlank { "-" } }}", color = AstroColors.mutedDim, fontSize = 10.sp)
                                // Use server description if present.
                                val detailDesc = detail?.optString("description") ?: ""
                                Text(detailDesc.ifBlank { item.description }, color = AstroColors.muted, fontSize = 11.sp, lineHeight = 14.sp)
                                // The lesson box is shown only for the Virgo strategy, and only
                                // when a lesson exists.
                                if (item.name.equals("Virgo", true) && virgoTopLesson != null) {
                                    Spacer(Modifier.height(6.dp))
                                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0x14EC4899)).border(1.dp, Color(0x80EC4899), RoundedCornerShape(6.dp)).padding(8.dp), contentAlignment = Alignment.TopStart) {
                                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                            Text("Pelajaran teratas Evaluator", color = Color(0xFFEC4899), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                                            Text(virgoTopLesson.title.ifBlank { "Pelajaran Evaluator" }, color = AstroColors.text, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp)
                                            // The impact segment is omitted entirely when
                                            // avgRImpact is null.
                                            val impact = virgoTopLesson.avgRImpact?.let { " · dampak rata-rata " + formatR(it) + "/trade" } ?: ""
                                            Text("${virgoTopLesson.evidenceN} kejadian" + impact + " — lihat selengkapnya di menu Evaluasi.", color = AstroColors.muted, fontSize = 11.sp, lineHeight = 14.sp)
                                        }
                                    }
                                }
                                // A null detail means the server detail has not arrived. The lines
                                // above then rely on item fields.
                                if (detail == null) Text("Memuat detail dari server...", color = AstroColors.mutedDim, fontSize = 10.sp)

                                // Expectation box
                                if (sides.isNotEmpty() || dBuy != null || dSell != null) {
                                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0x263B82F6)).border(1.dp, Color(0x8060A5FA), RoundedCornerShape(6.dp)).padding(8.dp), contentAlignment = Alignment.TopStart) {
                                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                            Text("ARAH YANG DITUNGGU: $directionLabel", color = Color(0xFF93C5FD), fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                                            // A side's row is shown when it is the planned side, or when no side is
                                            // planned and the side is allowed (or no sides are listed).
                                            val showBuy = plannedSide == "BUY" || (plannedSide.isBlank() && (sides.isEmpty() || sides.contains("BUY")))
                                            val showSell = plannedSide == "SELL" || (plannedSide.isBlank() && (sides.isEmpty() || sides.contains("SELL")))
                                            // For example, no planned side with sides = [SELL]
                                            // shows only the SELL row. No planned side with an
                                            // empty sides list shows both rows.
                                            if (showBuy) Text("BUY: close > $buyText", color = AstroColors.text, fontSize = 10.5.sp)
                                            if (showSell) Text("SELL: close < $sellText", color = AstroColors.text, fontSize = 10.5.sp)
                                            // A null EMA shows "-". The US locale keeps a dot
                                            // separator.
                                            val emaTxt = if (dEma != null) String.format(Locale.US, "%.2f", dEma) else "-"
                                            Text("EMA: $emaTxt", color = AstroColors.muted, fontSize = 10.sp)
                                        }
                                    }
                                }
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                    Text("Cek Indikator", color = Color(0xFF60A5FA), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                                    // The colour reflects how many indicators are missing. 5/5 is
                                    // green, 4/5 and 0/1 are yellow (one missing), 2/5 is orange,
                                    // and 0/5 is muted. 0/0 is yellow, because nothing is missing
                                    // yet the total is not positive.
                                    Text("$dMet/$dTotal OK", color = if (dMet == dTotal && dTotal > 0) AstroColors.green else if ((dTotal - dMet) <= 1) NearReadyYellow else if (dMet > 0) WaitingOrange else AstroColors.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                                }
                                // The server list is used only when it is present and the count is
                                // positive. Otherwise the item's own indicators are shown.
                                if (detailIndicators != null && indicatorCount > 0) {
                                    // Iterates up to indicatorCount rather than the array length.
                                    // Indices with no JSON object, including ones past the end,
                                    // are skipped.
                                    for (i in 0 until indicatorCount) {
                                        val ind = detailIndicators.optJSONObject(i) ?: continue
                                        val ok = ind.optBoolean("ok", false)
                                        val name = ind.optString("name", "Indikator")
                                        val value = ind.optString("value", "")
                                        // "detail" takes precedence over "desc".
                                        val descRaw = ind.optString("detail", "").ifBlank { ind.optString("desc", "") }
                                        // With no description, the value is used unless it is
                                        // blank or "-". Failing that, a generic text is chosen by
                                        // the ok flag.
                                        val desc = descRaw.ifBlank { value.takeIf { it.isNotBlank() && it != "-" } ?: if (ok) "kondisi terpenuhi" else "belum ada kondisi" }
                                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(5.dp)).background(if (ok) Color(0x1A22C55E) else Color(0x1AEF4444)).border(1.dp, if (ok) Color(0x6622C55E) else Color(0x55EF4444), RoundedCornerShape(5.dp)).padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Text(if (ok) "✓" else "✕", color = if (ok) AstroColors.green else AstroColors.red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                            Spacer(Modifier.width(7.dp))
                                            Column(Modifier.weight(1f)) {
                                                Text(name, color = if (ok) AstroColors.green else AstroColors.red, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                                // The text is adapted to the planned side before
                                                // display.
                                                Text(indicatorTextForSide(desc, plannedSide), color = AstroColors.muted, fontSize = 10.sp)
                                            }
                                        }
                                    }
                                } else {
                                    // Fallback rows have no border and no bold text. The value is
                                    // shown only when it is neither blank nor "-".
                                    item.indicators.forEach { ind ->
                                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(5.dp)).background(if (ind.ok) Color(0x1A22C55E) else Color(0x1AEF4444)).padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Text(if (ind.ok) "✓" else "✕", color = if (ind.ok) AstroColors.green else AstroColors.red, fontSize = 12.sp)
                                            Spacer(Modifier.width(7.dp))
                                            Text(ind.name, color = if (ind.ok) AstroColors.green else AstroColors.red, fontSize = 11.sp)
                                            if (ind.value.isNotBlank() && ind.value != "-") {
                                                Text(indicatorTextForSide(ind.value, plannedSide), color = AstroColors.muted, fontSize = 10.sp)
                                            }
                                        }
                                    }
                                }
                            }
}
