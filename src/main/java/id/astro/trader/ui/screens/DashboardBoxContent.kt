package id.astro.trader.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.astro.trader.data.DashboardState
import id.astro.trader.data.StrategyItem
import id.astro.trader.data.VirgoLesson
import org.json.JSONObject

// BoxWithConstraints content for the dashboard column.
internal class DashboardBoxContent(
    private val state: DashboardState,
    private val strategies: List<StrategyItem>,
    private val strategyDetail: JSONObject?,
    private val onStrategyDetail: ((String) -> Unit)?,
    private val onCloseStrategyDetail: () -> Unit,
    private val virgoTopLesson: VirgoLesson?,
    private val onTradeAction: (String, String, Boolean) -> Unit,
    private val onOpenChart: () -> Unit,
    private val showLogModal: MutableState<Boolean>,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$BoxWithConstraints`: BoxWithConstraintsScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        val h = `$this$BoxWithConstraints`.maxHeight
        // A height strictly under 620dp uses the scrolling layout. For example, a 600dp box
        // scrolls, while a box of exactly 620dp gets the fixed layout.
        if (h < 620.dp) {
            // Very short: the whole dashboard scrolls as one.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Spacer(Modifier.height(12.dp))
                EquityCard(state)
                Spacer(Modifier.height(12.dp))
                ActiveStrategiesCard(strategies, state, strategyDetail, onStrategyDetail, onCloseStrategyDetail, virgoTopLesson)
                Spacer(Modifier.height(12.dp))
                OpenPositionCard(state, onTradeAction, onOpenChart)
                Spacer(Modifier.height(12.dp))
                // Tapping the ticker only sets the flag; the log modal itself is shown elsewhere
                // from showLogModal.
                LogTicker(state) { showLogModal.value = true }
                Spacer(Modifier.height(12.dp))
            }
        } else {
            // Normal/wide: everything above stays fixed and the Trade Log fills
            // all the remaining vertical space.
            Column(Modifier.fillMaxSize()) {
                // Card order and 12dp spacing mirror the scrolling branch so the two layouts look
                // the same apart from the log.
                Spacer(Modifier.height(12.dp))
                EquityCard(state)
                Spacer(Modifier.height(12.dp))
                ActiveStrategiesCard(strategies, state, strategyDetail, onStrategyDetail, onCloseStrategyDetail, virgoTopLesson)
                Spacer(Modifier.height(12.dp))
                OpenPositionCard(state, onTradeAction, onOpenChart)
                Spacer(Modifier.height(12.dp))
                // This is the only weighted child, so it takes all the height left after the fixed
                // cards and spacers.
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    // Only this branch gives LogTicker a fill modifier and the extra flag. Inside
                    // verticalScroll the height is unbounded, so there is no remaining space to
                    // fill.
                    LogTicker(state, Modifier.fillMaxSize(), true) { showLogModal.value = true }
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
