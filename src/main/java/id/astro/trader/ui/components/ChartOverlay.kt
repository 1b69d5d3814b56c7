package id.astro.trader.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.AgentOverlay
import id.astro.trader.data.ChartIndicators
import id.astro.trader.data.DashboardState
import id.astro.trader.data.StrategyLegendItem
import id.astro.trader.ui.theme.AstroColors

private fun readFloatState47(state: MutableFloatState): Float = state.floatValue
private fun readFloatState44(state: MutableFloatState): Float = state.floatValue
private fun readStrategyItemState41(state: MutableState<StrategyLegendItem>): StrategyLegendItem = state.value
private fun readBooleanState38(state: MutableState<Boolean>): Boolean = state.value
private fun writeBooleanState39(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readOffsetState35(state: MutableState<Offset>): Offset = state.value
private fun readFloatState32(state: MutableFloatState): Float = state.floatValue
private fun readFloatState29(state: MutableFloatState): Float = state.floatValue
private fun readFloatState26(state: MutableFloatState): Float = state.floatValue
private fun writeBooleanState24(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readBooleanState23(state: MutableState<Boolean>): Boolean = state.value
private fun readFloatState20(state: MutableFloatState): Float = state.floatValue
private fun readFloatState17(state: MutableFloatState): Float = state.floatValue
private fun readIntState14(state: MutableIntState): Int = state.intValue
private fun readIntState11(state: MutableIntState): Int = state.intValue

private fun drawCandleChartCanvas(
  state: DashboardState,
  candles: List<Candle>,
  indicators: ChartIndicators,
  levels: List<ChartLevel>,
  lastPrice: Int,
  digits: Int,
  priceLine: Float,
  liveEpoch: Double,
  liveBarAccent: String,
  agentOverlay: AgentOverlay?,
  touchOffset: MutableState<Offset>,
  zoomY: MutableFloatState,
  chartHeight: MutableFloatState,
  tickPulse: State<Float>,
  bidAskBlink: MutableState<Boolean>,
  scope: DrawScope,
) {
  // The state holders are read here, at draw time, so each draw uses the current touch point,
  // zoom, height and blink values rather than ones captured earlier.
  drawChart(scope, state, candles, indicators, levels, readOffsetState35(touchOffset), lastPrice, digits, readFloatState44(zoomY), readFloatState47(chartHeight), priceLine, readFloatState52(tickPulse), readBooleanState23(bidAskBlink), liveEpoch, liveBarAccent, agentOverlay)
}

@Composable
private fun AgentOverlayLegend(
  agentName: String,
  overlay: AgentOverlay?,
  state: DashboardState,
) {
  val role = chartAgentRole(agentName)
  // With no overlay yet, a single muted placeholder line is shown and no legend rows are built.
  if (overlay == null) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 4.dp)) {
      Text("Proses $role: sedang memuat data evaluasi\u2026", color = AstroColors.muted, fontSize = 9.sp)
    }
    return
  }
  // Agent names are matched exactly and case-sensitively. Any other name falls back to one generic
  // row, so the legend is never empty once an overlay exists. Each row is (text, color, maxLines).
  val rows = when (agentName) {
    "rauza" -> probabilityLegend(overlay)
    "libra" -> newsLegend(overlay, state.brokerUtcOffsetMin)
    "cancer" -> regimeLegend(overlay)
    "virgo" -> evaluatorLegend(overlay)
    "nathan" -> volatilityLegend(overlay)
    "cheva" -> technicalLegend(overlay)
    "aries" -> executorLegend(overlay, state)
    "niejar" -> supervisorLegend(overlay)
    else -> listOf(Triple("Proses $role: data evaluasi tersedia.", AstroColors.muted, 1))
  }
  Column(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 3.dp),
    verticalArrangement = Arrangement.spacedBy(1.dp),
  ) {
    // The third value of each row caps its line count, and longer text is cut with an ellipsis
    // rather than growing the legend.
    rows.forEach { (text, color, lines) ->
      Text(
        text,
        color = color,
        fontSize = 9.sp,
        fontWeight = FontWeight.Medium,
        maxLines = lines,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }
}

/**
 * The caption is trimmed and lowercased before matching, so " Breakout " and "BREAKOUT" both get
 * the breakout color. Unknown captions fall back to the muted color.
 */
private fun strategyTitleColor(caption: String): Color = when (caption.trim().lowercase()) {
  "breakout" -> AstroColors.gold
  "orderblock" -> Color(0xFFEC4899)
  "retest" -> AstroColors.blue
  "emabounce" -> Color(0xFF14B8A6)
  "meanrev" -> AstroColors.purple
  "pullback" -> AstroColors.cyan
  else -> AstroColors.muted
}
