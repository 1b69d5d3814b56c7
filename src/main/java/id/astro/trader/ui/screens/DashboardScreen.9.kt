package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.DashboardState
import id.astro.trader.data.StrategyItem
import id.astro.trader.ui.theme.AstroColors

/** Amber for a card that is waiting on signals. */
private val WaitingOrange = Color(0xFFF59E0B)

/** Yellow for a card at most one signal away from becoming ready. */
private val NearReadyYellow = Color(0xFFFACC15)

private fun visualFor(strategy: StrategyItem, state: DashboardState): StrategyVisualState {
    val active = strategy.active
    // With a trade open and no strategy named in the banner, the strategy's own inPosition flag
    // decides. A named strategy matches ignoring case.
    val isTradeStrategy =
        !state.noTrade && (
            if (state.tradeStrategy.isBlank()) strategy.inPosition
            else strategy.name.equals(state.tradeStrategy, ignoreCase = true)
        )

    // Order matters: an inactive strategy shows as disabled even when the bot is stopped, and a
    // stopped bot hides the market-closed and trade states.
    val visual = when {
        !active -> StrategyVisual.DISABLED
        state.botStopped -> StrategyVisual.STOPPED
        // With AI agents off, a closed market shows "Inactive / Off" instead of "Market Closed".
        !state.aiEnabled && state.marketClosed -> StrategyVisual.DISABLED
        state.marketClosed -> StrategyVisual.CLOSED
        state.noTrade -> when {
            strategy.hasSignal -> StrategyVisual.READY
            // Near-ready means at most one signal is missing. For example, 4 of 5 met gives
            // WAITING_NEAR, while 3 of 5 gives WAITING. A zero total always gives plain WAITING.
            strategy.met > 0 -> if (strategy.total > 0 && strategy.total - strategy.met <= 1) StrategyVisual.WAITING_NEAR else StrategyVisual.WAITING
            else -> StrategyVisual.SCANNING
        }
        // While a trade is open only Aries shows as in position; the other strategies stand by.
        strategy.name.equals("Aries", ignoreCase = true) -> StrategyVisual.IN_POSITION
        else -> StrategyVisual.STANDBY
    }

    val label = when (visual) {
        StrategyVisual.STANDBY -> "Standby"
        StrategyVisual.IN_POSITION -> "In Position"
        StrategyVisual.READY -> "Ready"
        StrategyVisual.WAITING, StrategyVisual.WAITING_NEAR -> if (strategy.total > 0) "Waiting (${strategy.met}/${strategy.total})" else "Waiting"
        StrategyVisual.SCANNING -> "Scanning"
        StrategyVisual.STOPPED -> "Bot Stopped"
        StrategyVisual.CLOSED -> "Market Closed"
        StrategyVisual.DISABLED -> "Inactive / Off"
    }

    // A stopped bot always shows the gray stopped state; the AI layer does not override it.
    if (state.botStopped) {
        return StrategyVisualState(
            visual = StrategyVisual.STOPPED,
            label = "Bot stopped",
            bg = AstroColors.Muted,
            bgTop = Color(0xFF1B1F24),
            border = AstroColors.Muted,
            glow = AstroColors.Muted
        )
    }

    // Pick the side from the trade banner or this strategy's own signal.
    val side = if (isTradeStrategy) state.tradeSide else strategy.signalSide
    // Any side other than SELL, blank included, gets the buy colors.
    val isSell = side.equals("SELL", ignoreCase = true)
    val sideColor = if (isSell) AstroColors.Red else AstroColors.Green
    // Dark tint paired with the side color.
    val sideTop = if (isSell) Color(0xFF2A171A) else Color(0xFF17251F)

    // ── AI Agents ON: per-agent colors and labels ──
    if (state.aiEnabled) {
        // With no matching card, every field below falls back to null or empty and the color falls
        // back to Muted.
        val card = state.aiAgents.firstOrNull { it.agent.equals(strategy.name, ignoreCase = true) }
        val status = card?.status?.trim()?.lowercase()
        val sColor = agentColorByName[strategy.name] ?: AstroColors.Muted
        val verdict = card?.verdict?.trim()?.lowercase() ?: ""
        // Direction: verdict keywords first, then the explicit direction, then the verdict mark.
        val dir = when {
            verdict == "agree_up" -> "BUY"
            verdict == "agree_down" -> "SELL"
            card?.direction?.isNotBlank() == true -> card.direction.uppercase()
            card?.verdictMark == "▲" -> "BUY"
            card?.verdictMark == "▼" -> "SELL"
            else -> ""
        }
        val role = card?.role?.trim() ?: ""
        val conf = card?.confidence?.trim() ?: ""
        val activity = card?.activity ?: ""
        val strategyLabel = card?.strategyLabel ?: ""

        // When this agent is not confirmed to trade, suppress its status, verdict,
        // direction and confidence, except for the Evaluator. Activity and strategy
        // label stay.
        val suppressed = card != null && !card.confirmed && !role.equals("Evaluator", ignoreCase = true)
        // A missing card is never suppressed; its status is already null.
        val effStatus = if (suppressed) null else status
        val effVerdict = if (suppressed) "" else verdict
        val effDir = if (suppressed) "" else dir
        val effConf = if (suppressed) "" else conf
        val liveLines = card?.liveLines ?: emptyList()
        val llmRule = agentRoleLabel1039(role, effStatus, effVerdict, effDir, effConf, activity, strategyLabel, liveLines)
        // The operative label wins, then the LLM decision label, then the agent rule label. Each
        // null falls through to the next. The pair holds the text first and the tint second.
        val statusLabel = operativeCardLabel1060(role, state.operative)
            ?: llmCardLabel1055(role, state.engineMode, state.llmDecision?.action, state.llmDecision?.validatorOk == true, llmRule)
            ?: llmRule

        // A standby card always keeps the agent color, whatever the label tint says.
        val (bgC, bgTopC, borderC) = when {
            visual == StrategyVisual.STANDBY -> Triple(sColor, sColor.copy(alpha = 0.10f), sColor)
            statusLabel?.second == AgentLabelTint.GREEN -> Triple(AstroColors.Green, Color(0xFF17251F), AstroColors.Green)
            statusLabel?.second == AgentLabelTint.RED -> Triple(AstroColors.Red, Color(0xFF2A171A), AstroColors.Red)
            statusLabel?.second == AgentLabelTint.NEAR_READY -> Triple(NearReadyYellow, Color(0xFF2D2A10), NearReadyYellow)
            else -> Triple(sColor, sColor.copy(alpha = 0.10f), sColor)
        }
        // Only scanning, waiting and ready cards take the agent's label. In-position, standby,
        // closed and disabled cards keep the base label.
        val labelOut = when (visual) {
            StrategyVisual.SCANNING, StrategyVisual.WAITING, StrategyVisual.WAITING_NEAR, StrategyVisual.READY -> statusLabel?.first ?: label
            else -> label
        }
        return StrategyVisualState(
            visual = visual,
            label = labelOut,
            bg = bgC,
            bgTop = bgTopC,
            border = borderC,
            glow = bgC
        )
    }

    // ── AI Agents OFF: fixed colors per visual state ──
    return when (visual) {
        // STOPPED never reaches here because of the early return above. It is listed so the when
        // stays exhaustive.
        StrategyVisual.STANDBY -> StrategyVisualState(visual, label, bg = AstroColors.Muted, bgTop = Color(0xFF1B1F24), border = AstroColors.Muted)
        // The side color comes from the trade banner for the trade strategy, and from the
        // strategy's own signal otherwise.
        StrategyVisual.IN_POSITION, StrategyVisual.READY -> StrategyVisualState(visual, label, bg = sideColor, bgTop = sideTop, border = sideColor)
        StrategyVisual.WAITING -> StrategyVisualState(visual, label, bg = WaitingOrange, bgTop = Color(0xFF2A2114), border = WaitingOrange)
        StrategyVisual.WAITING_NEAR -> StrategyVisualState(visual, label, bg = NearReadyYellow, bgTop = Color(0xFF2D2A10), border = NearReadyYellow)
        StrategyVisual.SCANNING, StrategyVisual.STOPPED, StrategyVisual.CLOSED, StrategyVisual.DISABLED -> StrategyVisualState(visual, label, bg = AstroColors.Muted, bgTop = Color(0xFF1B1F24), border = AstroColors.Muted)
    }
}

/**
 * Small bold pill of fixed 20dp height with a tinted fill and border in the given color.
 */
@Composable
private fun StrategyReadyBadge(text: String, color: Color, active: Boolean = false) {
    // When active, the badge gets a glow in its own color.
    Box(
        modifier = Modifier
            .height(20.dp)
            .then(if (active) Modifier.shadow(6.dp, RoundedCornerShape(4.dp), ambientColor = color.copy(alpha = 0.6f), spotColor = color.copy(alpha = 0.6f)) else Modifier)
            .clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.12f))
            .border(1.dp, color.copy(alpha = 0.55f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center
    ) {
        // A single line keeps the text within the fixed badge height.
        Text(
            text = text,
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
