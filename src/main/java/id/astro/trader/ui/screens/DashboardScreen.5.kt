package id.astro.trader.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.astro.trader.data.DashboardState
import id.astro.trader.data.StrategyItem
import id.astro.trader.data.VirgoLesson
import id.astro.trader.ui.components.StatusRow
import id.astro.trader.ui.components.WeekStrip
import org.json.JSONObject

/**
 * onTradeAction is passed unchanged to StrategyStack, and the screen never calls it itself.
 */
@Composable
fun DashboardScreen(
    state: DashboardState,
    strategies: List<StrategyItem>,
    onPower: () -> Unit,
    onTradeAction: (String, String, Boolean) -> Unit,
    onOpenChart: () -> Unit,
    vpsStatusJson: JSONObject? = null,
    onLessonSelect: (String) -> Unit = {},
    onLessonOpen: () -> Unit = {},
    lesson: VirgoLesson? = null,
    modifier: Modifier = Modifier
) {
    // This is the only state the screen keeps itself; everything else comes from the caller. The
    // remembered flag survives recomposition but not leaving the composition.
    var showLog by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(start = 11.dp, end = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Block 1: Headline
        DashboardHeader(
            title = "ASTRo Scalper",
            subtitle = "Automated Scalping-Trading Robot",
            onPower = onPower,
            botRunning = state.botRunning,
        )

        // Block 2: Status pills; the account mode is shown only while connected
        StatusRow(
            playgroundBadgeText = if (state.connectionLabel == "Connected") state.accountMode else "",
            connectionLabel = state.connectionLabel,
            brokerTime = state.brokerTime,
            wibTime = state.wibTime,
            connectionOk = state.connectionLabel == "Connected",
            latencyMs = state.latencyMs,
        )

        // Block 3: Week strip
        WeekStrip(activeDay = state.activeDay)

        // Block 4: Controlled content region — responsive split (wide=50/50, narrow=60/40)
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // Breakpoint for the split. Row spacing comes off before the weights apply: at 700dp
            // wide, 690dp is shared, giving 414dp left and 276dp right.
            val isNarrowWidth = maxWidth < 720.dp
            // The two weights always sum to 1, so the columns fill the row between them.
            val leftWeight = if (isNarrowWidth) 0.6f else 0.5f
            val rightWeight = if (isNarrowWidth) 0.4f else 0.5f

            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Left: chart card (60% narrow, 50% wide) — fills below weekstrip
                Column(
                    Modifier
                        .weight(leftWeight)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // A null offProfitSymbols stays null, and duplicate symbols collapse in the
                    // set. The chart runs only in BCS mode, so the FWS inputs are fixed empty and
                    // off.
                    ChartCard(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        watchlist = state.chartWatchlist,
                        offProfitSymbols = state.offProfitSymbols?.toSet(),
                        fwsSymbols = emptySet(),
                        fwsMode = false,
                        bcsSymbols = state.bcsWatchlist,
                        bcsMode = true,
                        primarySymbol = state.primarySymbol,
                        onSymbolSelect = { /* chart card keeps internal state */ },
                        onOpenChart = onOpenChart,
                    )
                    SignalLogViewer(
                        json = vpsStatusJson,
                    )
                }

                // Right: BCS strategy stack + virgo lesson card (40% narrow, 50% wide)
                Column(
                    Modifier
                        .weight(rightWeight)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // BCS strategy stack
                    StrategyStack(
                        strategies = strategies,
                        primary = state.primary,
                        onTradeAction = onTradeAction,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )

                    // Virgo lesson card
                    VirgoLessonCard(
                        lesson = lesson,
                        onSelect = onLessonSelect,
                        onOpen = onLessonOpen,
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(
                                if (isNarrowWidth) {
                                    // On narrow layouts the card takes 35% of the column height.
                                    // It has no weight, so it is measured before StrategyStack,
                                    // which gets what height remains.
                                    Modifier
                                        .fillMaxHeight(0.35f)
                                        .heightIn(
                                            min = 240.dp,
                                            max = 520.dp,
                                        )
                                } else {
                                    // Wide layouts use a fixed 320dp height. StrategyStack's
                                    // weight(1f) takes the rest of the column.
                                    Modifier.size(height = 320.dp, width = 340.dp)
                                }
                            ),
                    )
                }
            }
        }

        // The modal is composed only while the flag is true. Dismissing clears the flag, which
        // removes the modal on the next recomposition.
        if (showLog) {
            LogModal(state = state, onDismiss = { showLog = false })
        }
    }
}
