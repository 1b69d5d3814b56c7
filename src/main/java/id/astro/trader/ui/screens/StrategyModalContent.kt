package id.astro.trader.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import id.astro.trader.data.DashboardState
import id.astro.trader.data.StrategyItem
import id.astro.trader.data.VirgoLesson
import id.astro.trader.ui.components.ModalBox
import org.json.JSONArray
import org.json.JSONObject

// Strategy detail modal content.
internal class StrategyModalContent(
    private val item: StrategyItem,
    private val onCloseStrategyDetail: () -> Unit,
    private val selected: MutableState<StrategyItem?>,
    private val state: DashboardState,
    private val visual: StrategyVisualState,
    private val statusDetail: String,
    private val detail: JSONObject?,
    private val virgoTopLesson: VirgoLesson?,
    private val sides: List<String>,
    private val dBuy: Double?,
    private val dSell: Double?,
    private val detailIndicators: JSONArray?,
    private val indicatorCount: Int,
    private val directionLabel: String,
    private val plannedSide: String,
    private val buyText: String,
    private val sellText: String,
    private val dEma: Double?,
    private val dMet: Int,
    private val dTotal: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Falls back to the raw strategy name when agentRoleByName has no entry for it.
        val displayName = agentRoleByName[item.name] ?: item.name
        ModalBox(
            title = displayName,
            onClose = remember(onCloseStrategyDetail) {
                {
                    // Closing resets both the local selection and the caller. The lambda is
                    // remembered per onCloseStrategyDetail, so a new callback gets a new lambda.
                    selected.value = null
                    onCloseStrategyDetail()
                }
            },
        ) {
            // The arguments are positional, so this order must match StrategyDetailContent's
            // parameter list exactly.
            StrategyDetailContent(
                state, visual, statusDetail, item, detail, virgoTopLesson, sides,
                dBuy, dSell, detailIndicators, indicatorCount, directionLabel,
                plannedSide, buyText, sellText, dEma, dMet, dTotal,
            )
        }
    }
}
