/*
 * Routes one chart draw through drawChart. drawCandleChartCanvas reads the touch, zoom, height and
 * blink holders through small accessor functions at draw time, then passes their plain values,
 * along with its other arguments, to drawChart on the given DrawScope.
 */
package id.astro.trader.ui.components

// Older chart drawing path, not used by CandleChartOverlay (needs drawChart, ChartLevel, readFloatState52).

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import id.astro.trader.data.AgentOverlay
import id.astro.trader.data.Candle
import id.astro.trader.data.ChartIndicators
import id.astro.trader.data.DashboardState
import id.astro.trader.data.StrategyLegendItem

/**
 * Each accessor only reads floatValue, intValue or value from its holder, or writes value, and
 * adds no logic; a read made through one is still a Compose state read like a direct one.
 */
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

/**
 * drawChart gets its arguments by position, and many of them share a type (Float for zoom, height
 * and priceLine, Int for lastPrice and digits), so the compiler would not catch a swap. This call
 * has to keep the same order as drawChart's parameters.
 */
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
