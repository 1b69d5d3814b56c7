package id.astro.trader.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import id.astro.trader.data.Candle
import id.astro.trader.data.ChartPoint
import id.astro.trader.data.DashboardState
import kotlin.math.abs

// Chart geometry helpers and the label and badge drawing used by the candle chart overlay.
private fun xOfTime(list: List<Candle>, x: Float, w: Float, time: Long): Float? {
  val first = list.first().time
  val last = list.last().time
  // A single candle or non-increasing times give no spacing, so nothing is placed.
  if (last <= first) return null
  // Assumes evenly spaced candles: 10 candles from 0 to 900 give spacing 100, so time 450 is index
  // 4.5 and lands at x + w*5/10.
  val idx = ((time - first) / ((last - first).toFloat() / (list.size - 1).coerceAtLeast(1)))
  if (idx < -0.5f || idx > list.size - 0.5f) return null
  return x + w * (idx + 0.5f) / list.size
}

private fun xOfMarkerTime(list: List<Candle>, w: Float, x: Float, time: Long): Float? {
  if (time > list.last().time) return null
  // Snaps to the last candle at or before the time; earlier times fall back to interpolation.
  val idx = list.indexOfLast { it.time <= time }
  if (idx >= 0) return x + w / list.size.coerceAtLeast(1) * (idx + 0.5f)
  return xOfTime(list, x, w, time)
}

private fun yOf(y: Float, max: Double, min: Double, h: Float, value: Double): Float =
  y + ((max - value) / (max - min)).toFloat() * h

private fun DrawScope.drawSeries(
  list: List<Candle>,
  x: Float,
  w: Float,
  y: Float,
  max: Double,
  min: Double,
  h: Float,
  points: List<ChartPoint>,
  color: Color,
) {
  var prev: Offset? = null
  points.forEach { point ->
    val px = xOfTime(list, x, w, point.time) ?: return@forEach
    val py = yOf(y, max, min, h, point.value)
    prev?.let { drawLine(color, it, Offset(px, py), 0.75f.dp.toPx()) }
    prev = Offset(px, py)
  }
}

private fun DrawScope.resolveLabelY(
  y: Float,
  h: Float,
  labelH: Float,
  taken: List<Float>,
  preferred: Float,
): Float {
  val minY = y + 8.dp.toPx()
  val maxY = y + h - 8.dp.toPx()
  val anchors = listOf(0f, -1f, 1f, -2f, 2f, -3f, 3f)
  for (anchor in anchors) {
    // Tries the preferred spot, then one label height above, then below, out to three heights.
    val candidate = preferred + anchor * labelH
    if (candidate in minY..maxY && taken.none { abs(it - candidate) < labelH }) return candidate
  }
  // When every slot collides, overlap is accepted rather than dropping the label.
  return preferred.coerceIn(minY, maxY)
}

private fun DrawScope.chartLabel(
  y: Float,
  h: Float,
  paint: android.graphics.Paint,
  startX: Float,
  taken: MutableList<Float>,
  max: Double,
  min: Double,
  label: String,
  value: Double,
  color: Color,
  yOverride: Float? = null,
) {
  val py = yOverride ?: yOf(y, max, min, h, value)
  if (py !in y..(y + h)) return
  val width = paint.measureText(label)
  val bg = Color(0xE605080D)
  // Label is right-aligned to startX
  val left = startX - width
  drawRoundRect(bg, Offset(left - 9.dp.toPx(), py - 10.dp.toPx()), Size(width + 8.dp.toPx(), 13.dp.toPx()), CornerRadius(3.dp.toPx(), 3.dp.toPx()))
  paint.color = color.toArgb()
  drawContext.canvas.nativeCanvas.drawText(label, left - 5.dp.toPx(), py - 2.dp.toPx(), paint)
  // Later labels check this list to avoid overlapping this one.
  taken += py
}

private fun lineStartX(xStart: Float, x: Float, list: List<Candle>, w: Float, entryTime: Long): Float? {
  // A non-positive entry time starts the line at the left edge.
  if (entryTime <= 0L) return xStart
  val direct = xOfTime(list, xStart, w, entryTime)
  if (direct != null) return direct.coerceIn(xStart, x)
  if (entryTime <= list.first().time) return xStart
  return null
}

private fun rsiX(w: Float, x: Float, left: Float, list: List<Candle>, time: Long): Float? {
  val px = xOfTime(list, x, w, time) ?: return null
  // Rescales x..w onto left..w, so x=0, w=100, left=20, px=50 gives 60. The floor of 1 avoids
  // dividing by zero.
  return left + (px - x) * (w - left) / (w - x).coerceAtLeast(1f)
}

private fun DrawScope.axisBadge(
  y: Float,
  h: Float,
  paint: android.graphics.Paint,
  priceX: Float,
  priceW: Float,
  max: Double,
  min: Double,
  label: String,
  value: Double,
  color: Color,
  yOverride: Float? = null,
) {
  if (value <= 0.0) return
  val py = yOverride ?: yOf(y, max, min, h, value)
  if (py !in y..(y + h)) return
  val text = "$label ${fmt(value)}"
  paint.color = android.graphics.Color.WHITE
  val width = paint.measureText(text) + 8.dp.toPx()
  val labelH = 15.dp.toPx()
  drawRoundRect(color, Offset(priceX + 2.dp.toPx(), py - labelH / 2f), Size(priceW - 4.dp.toPx(), labelH), CornerRadius(3.dp.toPx(), 3.dp.toPx()))
  drawContext.canvas.nativeCanvas.drawText(text, priceX + 5.dp.toPx(), py + 3.4f.dp.toPx(), paint)
}

private fun estimate(state: DashboardState, qty: Double, lev: Double, sign: Double, price: Double): String {
  if (state.noTrade || state.entryPrice <= 0.0) return ""
  // Entry 100, price 110, qty 2, lev 3, sign -1 gives -60.
  return "  ${compactMoney((price - state.entryPrice) * qty * lev * sign, state.currency)}"
}

private fun Color.toArgb(): Int = android.graphics.Color.argb(
  (alpha * 255).toInt(),
  (red * 255).toInt(),
  (green * 255).toInt(),
  (blue * 255).toInt(),
)
