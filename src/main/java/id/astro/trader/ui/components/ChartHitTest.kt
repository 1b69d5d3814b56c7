/*
 * Pure geometry and style helpers for the candle chart, with no Compose state of their own.
 * chartVisibleWindow picks which candles are shown, and chartPriceRange turns those candles, the
 * open trade levels and the chosen agent's levels into a vertical price range after zoom and
 * shift. markerScreenOffset rebuilds the plot layout in pixels and uses that range to place one
 * marker. findMarkerHit runs it for each marker to resolve a tap, and chartGestureMovedBeyondSlop
 * separates taps from drags.
 */
package id.astro.trader.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import id.astro.trader.data.AgentOverlay
import id.astro.trader.data.Candle
import id.astro.trader.data.ChartIndicators
import id.astro.trader.data.ChartMarker
import id.astro.trader.data.DashboardState
import id.astro.trader.ui.theme.AstroColors
import java.util.Locale

/**
 * Direction is trimmed and uppercased, so " buy" matches BUY; anything else gets a fixed fallback
 * colour. The inactive style uses lower values for all three numbers than the active one.
 */
fun obZoneStyle(active: Boolean, direction: String = ""): ObZoneStyle {
    val baseColor = when (direction.trim().uppercase(Locale.ROOT)) {
        "SELL" -> AstroColors.red
        "BUY" -> AstroColors.green
        else -> Color(0xFFEC4899)
    }
    return if (active) {
        ObZoneStyle(
            0.12f,
            0.8f,
            1.0f,
            baseColor,
        )
    } else {
        ObZoneStyle(
            0.05f,
            0.4f,
            0.6f,
            baseColor,
        )
    }
}

/**
 * Only a count of two or more adds text: 3 gives " · 3 zona", while 0 or 1 gives "".
 */
fun obLegendCountSuffix(zoneCount: Int): String {
    return if (zoneCount >= 2) " · $zoneCount zona" else ""
}

/**
 * Returns an end-exclusive index range. At least 15 candles are shown, or all of them when there
 * are fewer than 15. Example: total 100, visibleCount 40, endIndex 120 gives count 40 and end
 * clamped to 100, so 60 until 100. With total 10, any request gives 0 until 10; an endIndex below
 * count is raised to count, so the window starts at 0.
 */
fun chartVisibleWindow(
    total: Int,
    visibleCount: Int,
    endIndex: Int,
): IntRange {
    if (total <= 0) return 0 until 0
    val minVisible = if (total < 15) total.coerceAtLeast(1) else 15
    val count = visibleCount.coerceIn(minVisible, total.coerceAtLeast(1))
    val end = endIndex.coerceIn(count, total.coerceAtLeast(count))
    return (end - count).coerceAtLeast(0) until end
}

/**
 * Needs a non-empty candle list, since minOf and maxOf throw on empty input. Trade levels count
 * only for "standar" and "aries", and non-positive prices are skipped.
 */
fun chartPriceRange(
    candles: List<Candle>,
    state: DashboardState,
    indicators: ChartIndicators,
    overlayAgent: String,
    overlay: AgentOverlay?,
    priceZoom: Float,
    priceShift: Float,
): Pair<Double, Double> {
    val standard = overlayAgent == "standar"
    var lo = candles.minOf { it.low }
    var hi = candles.maxOf { it.high }

    val tradeLevels = if (standard || overlayAgent == "aries") {
        listOfNotNull(
            state.entryPrice.takeIf { it > 0 }?.let { "ENTRY" to it },
            state.slPrice.takeIf { it > 0 }?.let { "SL" to it },
            state.tpPrice.takeIf { it > 0 }?.let { "TP" to it },
        )
    } else {
        emptyList()
    }
    tradeLevels.forEach { (_, price) ->
        lo = minOf(lo, price)
        hi = maxOf(hi, price)
    }
    // Levels drawn by the selected agent overlay also widen the range.
    val agentExtras = if (standard || overlay == null) {
        emptyList()
    } else {
        when (overlayAgent) {
            "cancer" -> {
                (indicators.emaFastHtf + indicators.emaSlowHtf).map { it.value }
            }
            "cheva" -> {
                val tech = overlay.technical
                listOf(
                    tech.hiPrev,
                    tech.loPrev,
                    tech.hiPrev + tech.chaseMax,
                    tech.loPrev - tech.chaseMax,
                ) + tech.effectiveObZones().flatMap { listOf(it.low, it.high) }
            }
            "nathan" -> {
                listOf(
                    overlay.price + overlay.volatility.atr,
                    overlay.price - overlay.volatility.atr,
                )
            }
            "aries" -> {
                // Aries adds its planned buy and sell levels only while there is no trade; missing
                // plans or fields are dropped by listOfNotNull.
                if (state.noTrade) {
                    listOfNotNull(
                        overlay.executor.plannedBuy?.entry,
                        overlay.executor.plannedBuy?.sl,
                        overlay.executor.plannedBuy?.tp,
                        overlay.executor.plannedSell?.entry,
                        overlay.executor.plannedSell?.sl,
                        overlay.executor.plannedSell?.tp,
                    )
                } else {
                    emptyList()
                }
            }
            else -> emptyList()
        }
    }
    agentExtras.forEach {
        lo = minOf(lo, it)
        hi = maxOf(hi, it)
    }
    // A flat range is widened so the later division has room: low = high = 2000 becomes 1999.5 to
    // 2000.5.
    if (hi - lo < 0.01) {
        lo -= 0.5
        hi += 0.5
    }
    val span = hi - lo
    // The shift moves the centre by a fraction of the span, and the zoom is floored at 0.45, so at
    // most about 2.2 spans are shown. Example: 100 to 110 with shift 0.1 and zoom 2 gives centre
    // 106 and span 5, so 103.5 to 108.5.
    val center = (lo + hi) / 2.0 + priceShift * span
    val visibleSpan = (span / priceZoom.coerceAtLeast(0.45f)).coerceAtLeast(0.02)
    return (center - visibleSpan / 2.0) to (center + visibleSpan / 2.0)
}

fun markerScreenOffset(
    marker: ChartMarker,
    view: List<Candle>,
    widthPx: Float,
    heightPx: Float,
    state: DashboardState,
    indicators: ChartIndicators,
    overlayAgent: String,
    overlay: AgentOverlay?,
    priceZoom: Float,
    priceShift: Float,
    rsiFraction: Float,
    followLive: Boolean,
    density: Density,
): Offset? {
    if (view.isEmpty()) return null
    val padL = with(density) { 6.dp.toPx() }
    val padT = with(density) { 30.dp.toPx() }
    val padB = with(density) { 22.dp.toPx() }
    // Right gutter for the price axis; wider while following live.
    val axisW = with(density) { 62.dp.toPx() } + if (followLive) with(density) { 40.dp.toPx() } else 0f
    // Both plot sizes are floored at 10 px, so tiny views still give positive sizes.
    val plotW = (widthPx - padL - axisW).coerceAtLeast(10f)
    val plotH = (heightPx - padT - padB).coerceAtLeast(10f)
    // The RSI pane takes a share of the plot height, kept between 36 px and 45 % of it. For a 400
    // px plot, 0.2 gives 80 px and 0.6 gives 180 px; a zero or negative fraction removes the pane
    // and its gap.
    val rsiH = if (rsiFraction <= 0f) {
        0f
    } else {
        (plotH * rsiFraction).coerceIn(36f, plotH * 0.45f)
    }
    val priceGap = if (rsiH > 0f) with(density) { 9.dp.toPx() } else 0f
    val priceH = (plotH - rsiH - priceGap).coerceAtLeast(10f)
    val (lo, hi) = chartPriceRange(view, state, indicators, overlayAgent, overlay, priceZoom, priceShift)

    // The high price maps to the top of the price pane and the low price to its bottom.
    fun yOf(price: Double): Float = padT + ((hi - price) / (hi - lo)).toFloat() * priceH

    // Markers later than the last shown candle get no position, so they are neither drawn nor
    // tappable.
    if (marker.time > view.last().time) return null
    // x is the centre of the slot of the last candle at or before the marker. Example: 300 px and
    // 30 candles give 10 px slots, so index 9 lands at 95 px.
    val index = view.indexOfLast { it.time <= marker.time }
    val x = if (index >= 0) {
        plotW / view.size.coerceAtLeast(1) * (index + 0.5f)
    } else {
        // Marker lies before the first candle: project it on the average candle spacing.
        val firstTime = view.first().time
        val lastTime = view.last().time
        // A view whose last time is not after its first, such as a single candle, cannot be
        // projected.
        if (lastTime <= firstTime) return null
        val step = (lastTime - firstTime).toFloat() / (view.size - 1).coerceAtLeast(1)
        val projected = (marker.time - firstTime) / step
        // Up to half a slot before the first candle still counts.
        if (projected < -0.5f || projected > view.size - 0.5f) return null
        plotW * (projected + 0.5f) / view.size
    }
    val y = yOf(marker.entry)
    // Markers whose price falls outside the price pane after zoom or shift are treated as off
    // screen.
    return if (y in padT..(padT + priceH)) Offset(padL + x, y) else null
}

/**
 * Compares squared distances, so no square root is needed. Among markers within the radius the
 * nearest wins; on a tie minByOrNull keeps the first in list order. Returns null when none is
 * close enough.
 */
fun findMarkerHit(
    markers: List<ChartMarker>,
    view: List<Candle>,
    widthPx: Float,
    heightPx: Float,
    state: DashboardState,
    indicators: ChartIndicators,
    overlayAgent: String,
    overlay: AgentOverlay?,
    priceZoom: Float,
    priceShift: Float,
    rsiFraction: Float,
    followLive: Boolean,
    density: Density,
    tap: Offset,
    hitRadiusPx: Float,
): ChartMarker? =
    markers
        .mapNotNull { marker ->
            val offset = markerScreenOffset(
                marker = marker,
                view = view,
                widthPx = widthPx,
                heightPx = heightPx,
                state = state,
                indicators = indicators,
                overlayAgent = overlayAgent,
                overlay = overlay,
                priceZoom = priceZoom,
                priceShift = priceShift,
                rsiFraction = rsiFraction,
                followLive = followLive,
                density = density,
            )
            if (offset == null) null else marker to offset
        }
        .filter { (_, offset) ->
            val dx = tap.x - offset.x
            val dy = tap.y - offset.y
            dx * dx + dy * dy <= hitRadiusPx * hitRadiusPx
        }
        .minByOrNull { (_, offset) ->
            val dx = tap.x - offset.x
            val dy = tap.y - offset.y
            dx * dx + dy * dy
        }
        ?.first

/** True when a pointer moved far enough to treat as pan/zoom (not a tap). */
fun chartGestureMovedBeyondSlop(
    downPositions: Map<Long, Offset>,
    currentPositions: List<Pair<Long, Offset>>,
    touchSlopPx: Float,
): Boolean {
    // Only pointers that have a recorded down position are checked. The first one to move strictly
    // farther than the slop returns true at once.
    currentPositions.forEach { (id, pos) ->
        val down = downPositions[id] ?: return@forEach
        if ((pos - down).getDistance() > touchSlopPx) return true
    }
    return false
}
