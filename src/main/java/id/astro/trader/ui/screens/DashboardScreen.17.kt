package id.astro.trader.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import id.astro.trader.data.DashboardState
import id.astro.trader.data.LlmDecision
import id.astro.trader.data.LogEntry
import id.astro.trader.data.operativeTickerLine1060
import id.astro.trader.ui.components.ModalBox

/** Urutan ticker proses agent. */
private val agentCardOrder = listOf("Niejar", "Aries", "Virgo", "Libra", "Cancer", "Cheva", "Nathan", "Rauza")

@Composable
private fun LogModal(
    state: DashboardState,
    onDismiss: () -> Unit,
) {
    // Transactions take priority; ticker events fill the TX log only while there are no
    // transactions.
    val txLogs = state.tickerTransactions.ifEmpty { state.tickerEvents }
    // Without process lines from the state, build them from the agent cards' current activity.
    val processLinesRaw = state.tickerProcesses.ifEmpty {
        // Lines follow agentCardOrder, so cards whose agent is not in that list never appear here.
        // Names match ignoring case, and blank or missing activity is skipped.
        agentCardOrder.mapNotNull { trader ->
            val card = state.aiAgents.find { it.agent.equals(trader, ignoreCase = true) }
            val activity = card?.activity?.trim().orEmpty()
            if (activity.isBlank()) return@mapNotNull null
            // Names without a role label show as themselves. padEnd(12) lines up the colons for
            // labels up to 12 characters; longer labels are not cut.
            val roleLabel = agentRoleByName[trader] ?: trader
            LogEntry(
                emoji = "",
                text = operativeTickerLine1060(
                    "agent",
                    "${roleLabel.padEnd(12)}: $activity",
                    null,
                    state.operative,
                ),
                category = "agent",
            )
        }
    }
    val scrollState = rememberScrollState()
    var viewportH by remember { mutableStateOf(0) }
    var contentH by remember { mutableStateOf(0) }
    // When everything fits, maxValue is 0, so the thumb rests at the top instead of dividing by
    // zero.
    val scrollFrac = if (scrollState.maxValue > 0) {
        scrollState.value.toFloat() / scrollState.maxValue
    } else {
        0f
    }
    // The thumb share is the viewport over content height, e.g. 164px / 820px = 0.2. The 0.1 floor
    // keeps the thumb visible on long logs. Before the first measurement it fills the rail.
    val visibleFrac = if (contentH > 0) {
        (viewportH.toFloat() / contentH).coerceIn(0.1f, 1f)
    } else {
        1f
    }

    Dialog(onDismissRequest = onDismiss) {
        ModalBox(title = "Log Lengkap", onClose = onDismiss) {
            val density = LocalDensity.current
            Column {
                Text("TX LOG", color = Accent2, fontFamily = Mono, fontSize = 10.sp)
                Spacer(Modifier.height(6.dp))
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        .border(1.dp, Border, RoundedCornerShape(6.dp))
                        .padding(8.dp),
                ) {
                    val boxH = maxHeight
                    // The height is kept in pixels to match contentH from onSizeChanged. It is
                    // recomputed when the box height or density changes.
                    LaunchedEffect(boxH, density) {
                        viewportH = with(density) { boxH.roundToPx() }
                    }
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(scrollState)
                            .onSizeChanged { contentH = it.height },
                    ) {
                        txLogs.forEach { e ->
                            Text(formatLogEntry(e), color = DimColor, fontFamily = Mono, fontSize = 9.sp)
                        }
                    }
                    // Drawn after the column, so the rail sits on top of the log text.
                    ScrollRail(scrollFrac, visibleFrac)
                }
                Spacer(Modifier.height(10.dp))
                Text("PROSES AGEN", color = Accent2, fontFamily = Mono, fontSize = 10.sp)
                Spacer(Modifier.height(6.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp)
                        .border(1.dp, Border, RoundedCornerShape(6.dp))
                        .padding(8.dp),
                ) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                    ) {
                        Column(Modifier.fillMaxWidth()) {
                            processLinesRaw.forEach { e ->
                                AgentSplitLine(e)
                            }
                            if (processLinesRaw.isEmpty()) {
                                Text("Belum ada proses", color = Dim, fontFamily = Mono, fontSize = 10.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Standby is shown only when trading is allowed.
 */
fun agentModalStandby1058(noTrade: Boolean) = !noTrade

fun logLineMaxLines1061(wrapText: Boolean) = if (wrapText) 2 else 1

fun supervisorLlmBlockVisible1058(
    modalLlm: ModalLlmVerdict1059?,
    llmDecision: LlmDecision?,
) = modalLlm != null && llmDecision != null
