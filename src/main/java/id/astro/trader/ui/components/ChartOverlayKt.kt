package id.astro.trader.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.AgentOverlay
import id.astro.trader.data.Candle
import id.astro.trader.data.ChartIndicators
import id.astro.trader.data.ChartMarker
import id.astro.trader.data.DashboardState
import id.astro.trader.data.MarkerDetail
import id.astro.trader.data.StrategyItem
import id.astro.trader.data.StrategyLegendItem
import id.astro.trader.ui.theme.AstroColors
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Keys are lowercase because chartAgentRole trims and lowercases the name before lookup.
 */
private val chartAgentRoleByName = mapOf(
    "niejar" to "Supervisor",
    "cancer" to "Regime",
    "cheva" to "Teknikal",
    "libra" to "Berita",
    "nathan" to "Volatilitas",
    "rauza" to "Probabilitas",
    "virgo" to "Evaluator",
    "aries" to "Eksekutor",
)

// Role label for an agent name; unknown names are returned unchanged.
internal fun chartAgentRole(name: String): String =
    chartAgentRoleByName[name.trim().lowercase(Locale.ROOT)] ?: name

/**
 * Full chart screen: header with layer menu, indicator and strategy rows, the candle canvas with
 * gestures, an open-trade label and a footer. Viewport, zoom and pane state live in remember, so
 * they survive new candles and indicator updates but not leaving the composition.
 */
@Composable
fun CandleChartOverlay(
    state: DashboardState,
    candles: List<Candle>,
    indicators: ChartIndicators = ChartIndicators(),
    markers: List<ChartMarker> = emptyList(),
    strategies: List<StrategyItem> = emptyList(),
    selectedKey: String = "",
    overlay: AgentOverlay? = null,
    loading: Boolean,
    onAgentSelect: (String) -> Unit = {},
    onReset: () -> Unit = {},
    onCloseTrade: () -> Unit = {},
    markerDetail: MarkerDetail? = null,
    showDetail: Boolean = false,
    onMarkerTap: (ChartMarker) -> Unit = {},
    onDismissMarkerDetail: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // "standar" is the default layer key; only it shows the indicator row, the RSI pane and the
    // confluence summary, and with "aries" it also shows the trade label and levels.
    val isStandard = selectedKey == "standar"

    // ── Persistent viewport (survives indicator recompositions) ──
    var visibleCountState by remember { mutableIntStateOf(0) }
    // The Int copies drive slicing and the Float copies accumulate pinch and pan, so that gesture
    // steps smaller than one candle are not lost to rounding. Both pairs must be written together.
    var endIndexState by remember { mutableIntStateOf(0) }
    var visibleCountFloat by remember { mutableFloatStateOf(0f) }
    var endIndexFloat by remember { mutableFloatStateOf(0f) }
    // While true, every change in candle count snaps the window end to the newest candle. Panning
    // clears it, and it is set again once the window reaches the end.
    var followLive by remember { mutableStateOf(true) }

    // Y-axis zoom/offset for pinch/drag price axis
    var priceZoom by remember { mutableFloatStateOf(1f) }
    // Offset of the price-scale centre as a fraction of the price range, for example 0.1 on a 10.0
    // range moves the centre up by 1.0.
    var priceShift by remember { mutableFloatStateOf(0f) }

    // RSI divider fraction (0.12–0.45)
    var rsiFraction by remember { mutableFloatStateOf(0.22f) }
    val showRsi = indicators.rsi.isNotEmpty() && isStandard
    // 0 means no RSI pane. Every layout calculation below reads this value rather than
    // rsiFraction, so a hidden pane takes no height.
    val rsiFractionSafe = if (showRsi) rsiFraction else 0f

    // Crosshair position set by a tap on the chart
    var crosshair by remember { mutableStateOf<Offset?>(null) }

    // Layer dropdown and strategy detail popup state
    var menuExpanded by remember { mutableStateOf(false) }
    var legendItem by remember { mutableStateOf<StrategyLegendItem?>(null) }

    // Chart metrics for gesture math (set by Canvas onSizeChanged)
    var chartWidth by remember { mutableFloatStateOf(1f) }
    // Both start at 1f, not 0f, so gesture math that divides by them is safe before the first
    // layout.
    var chartHeightPx by remember { mutableFloatStateOf(1f) }

    // Active strategy item — exact selectedKey match; for standar fall back
    // to "cheva_momentum_breakout".
    val activeItem = strategies.firstOrNull { it.backendKey == selectedKey }
        ?: if (isStandard) strategies.firstOrNull { it.backendKey == "cheva_momentum_breakout" }
           else null

    // Label for the layer button in top bar —
    // "Standar" untuk standar, peran agen untuk strategi aktif
    val agentLabel = when {
        isStandard -> "Standar"
        // Names without a role entry are shown unchanged.
        activeItem != null -> chartAgentRole(activeItem.name)
        else -> ""
    }

    val density = LocalDensity.current
    val infiniteTransition = rememberInfiniteTransition(label = "execPulse")
    // Phase runs from 0 to 1 every 1100 ms and restarts, passed to the drawing as markerPhase.
    val execPulsePhase = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100),
            repeatMode = RepeatMode.Restart
        ),
        label = "execPulsePhase"
    )

    // ── Viewport auto-init / clamp ──
    LaunchedEffect(candles.size) {
        // Keyed on the candle count only, so replacing candles without a change in count does not
        // re-run this. An empty list leaves the existing viewport untouched.
        if (candles.isEmpty()) return@LaunchedEffect
        if (visibleCountFloat <= 0f) {
            // First view shows at most 90 candles: 40 candles gives 40, 500 gives 90.
            visibleCountFloat = minOf(candles.size, 90).toFloat()
            visibleCountState = visibleCountFloat.roundToInt()
        }
        // Also re-anchors when the end is unset or lies beyond a list that has shrunk.
        if (followLive || endIndexFloat <= 0f || endIndexFloat > candles.size) {
            endIndexFloat = candles.size.toFloat()
            endIndexState = candles.size
        }
    }

    // ── Compute visible slice ──
    val total = candles.size
    // Range is min(15, n)..n with n = max(total, 1), so the lower bound never exceeds the upper
    // and coerceIn cannot throw. For total 10 the count is 10, and for total 0 it is 1.
    val visibleCount = visibleCountState
        .coerceIn(15.coerceAtMost(maxOf(total, 1)), maxOf(total, 1))
    // The lower bound visibleCount keeps startIndex from going negative. When total > 0,
    // visibleCount ≤ total, so endIndex never passes total.
    val endIndex = endIndexState.coerceIn(visibleCount, maxOf(total, visibleCount))
    // For example, 90 visible ending at 500 starts at 410.
    val startIndex = maxOf(endIndex - visibleCount, 0)
    // Guarded by total > 0 because with no candles endIndex is 1 and subList would throw.
    val viewCandles = if (total > 0) candles.subList(startIndex, endIndex) else emptyList()

    // Live price prefers bid, then ask, then the close of the last visible candle. A value of 0 or
    // below counts as absent.
    val lastPrice = when {
        state.bid > 0.0 -> state.bid
        state.ask > 0.0 -> state.ask
        else -> viewCandles.lastOrNull()?.close ?: 0.0
    }
    // The last visible candle takes the live price as its close, and high/low widen to include it,
    // for example high 2000 with price 2003 becomes 2003. The source list is not changed; a new
    // list is built.
    val displayCandles = when {
        viewCandles.isEmpty() || lastPrice <= 0.0 -> viewCandles
        else -> {
            val last = viewCandles.last()
            val adjusted = last.copy(
                close = lastPrice,
                high = max(last.high, lastPrice),
                low = min(last.low, lastPrice),
            )
            viewCandles.dropLast(1) + adjusted
        }
    }

    // Latest values for the gesture handlers
    val markersCurrent by rememberUpdatedState(markers)
    // The pan handler's pointerInput(Unit) block is started once and the tap handler's block is
    // restarted only when the count changes. These holders let the lambdas read current values
    // instead of the ones they captured.
    val viewCurrent by rememberUpdatedState(displayCandles)
    val stateCurrent by rememberUpdatedState(state)
    val indicatorsCurrent by rememberUpdatedState(indicators)
    val overlayCurrent by rememberUpdatedState(overlay)
    val agentKeyCurrent by rememberUpdatedState(selectedKey)
    val effRsiFractionCurrent by rememberUpdatedState(rsiFractionSafe)
    val totalCurrent by rememberUpdatedState(total)

    // Last implied FX rate, carried over between compositions
    val lastFxRate = remember { doubleArrayOf(1.0) }

    // A SELL side uses ask and any other side, including blank, uses bid. Then whichever quote is
    // positive is used, then the last close.
    val fxSource = when {
        state.tradeSide.equals("SELL", ignoreCase = true) && state.ask > 0.0 -> state.ask
        !state.tradeSide.equals("SELL", ignoreCase = true) && state.bid > 0.0 -> state.bid
        state.bid > 0.0 -> state.bid
        state.ask > 0.0 -> state.ask
        else -> displayCandles.lastOrNull()?.close ?: 0.0
    }
    val fxRate = impliedFxRate(state, fxSource, lastFxRate[0])
    lastFxRate[0] = fxRate

    // ── Y position of the open-trade entry line ──
    val entryLineY: Float? =
        if (displayCandles.isNotEmpty() && !state.noTrade && state.entryPrice > 0.0 && chartHeightPx > 1f) {
            var low = displayCandles.minOf { it.low }
            var high = displayCandles.maxOf { it.high }
            // The range covers entry, SL and TP, so the scale includes trade levels outside the
            // visible candles.
            listOfNotNull(
                state.entryPrice.takeIf { it > 0.0 },
                state.slPrice.takeIf { it > 0.0 },
                state.tpPrice.takeIf { it > 0.0 },
            ).forEach {
                low = min(low, it)
                high = max(high, it)
            }
            // A flat range is widened by 0.5 on each side to avoid dividing by zero below.
            if (high - low < 0.01) {
                low -= 0.5
                high += 0.5
            }
            val range = high - low
            // Worked example: low 2000, high 2010, shift 0.1, zoom 2 gives range 10, centre 2006,
            // half 2.5, so the visible prices span 2003.5 to 2008.5.
            val center = (low + high) / 2.0 + priceShift * range
            // Zoom is floored at 0.45, the same lower bound as the axis drag, and the span never
            // drops below 0.02.
            val half = (range / priceZoom.coerceAtLeast(0.45f)).coerceAtLeast(0.02) / 2.0
            val minPrice = center - half
            val maxPrice = center + half
            // The label sits on the entry line only while these paddings and pane sizes match the
            // layout the canvas draws with.
            val topPad = with(density) { 30.dp.toPx() }
            val bottomPad = with(density) { 22.dp.toPx() }
            val plotHeight = (chartHeightPx - topPad - bottomPad).coerceAtLeast(10f)
            val rsiHeight = if (rsiFractionSafe <= 0f) 0f
                else (plotHeight * rsiFractionSafe).coerceIn(with(density) { 36.dp.toPx() }, plotHeight * 0.45f)
            val priceHeight = (plotHeight - rsiHeight -
                (if (rsiHeight > 0f) with(density) { 9.dp.toPx() } else 0f)).coerceAtLeast(10f)
            // The entry at maxPrice maps to topPad and the entry at minPrice maps to the bottom of
            // the price pane.
            val y = ((maxPrice - state.entryPrice) / (maxPrice - minPrice)).toFloat() * priceHeight + topPad
            // An entry that is scrolled or zoomed out of the price pane gives null, which hides
            // the trade label.
            if (y >= topPad && y <= topPad + priceHeight) y else null
        } else null

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF05080D)),
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .background(Color(0xFF0D1218))
                .padding(horizontal = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "ASTRo Trader",
                color = AstroColors.textStrong,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(7.dp))

            // LayerName dropdown — fixed width, no icon
            Box {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF171E27))
                        .border(1.dp, Color(0xFF2B323B), RoundedCornerShape(6.dp))
                        .width(104.dp)
                        .clickable(onClick = { menuExpanded = true })
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        agentLabel,
                        color = AstroColors.text,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(3.dp))
                    Text("▾", color = AstroColors.muted, fontSize = 9.sp)
                }
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                    modifier = Modifier.width(104.dp),
                    containerColor = Color(0xFF171E27),
                ) {
                    // Standar (default)
                    DropdownMenuItem(
                        text = { Text("Standar", color = AstroColors.text, fontSize = 10.sp) },
                        onClick = {
                            menuExpanded = false
                            onAgentSelect("standar")
                        },
                    )
                    // Strategy items
                    strategies.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(chartAgentRole(item.name), color = AstroColors.text, fontSize = 10.sp) },
                            onClick = {
                                menuExpanded = false
                                onAgentSelect(item.backendKey)
                            },
                        )
                    }
                }
            }

            Spacer(Modifier.weight(1f))

            // Timeframe M5
            Text(
                "M5",
                color = AstroColors.gold,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(7.dp))

            // Symbol
            Text(
                "XAUUSD",
                color = AstroColors.textStrong,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(7.dp))

            // Green status dot
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(AstroColors.green),
            )
            Spacer(Modifier.width(5.dp))
        }

        // ── Indicators row ──
        if (isStandard) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 9.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                indicators.latestRsi?.let {
                    Text("RSI ${"%.2f".format(Locale.US, it)}", color = Color(0xFFF472B6), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.latestEmaFast?.let {
                    Text("EMA Fast ${"%.2f".format(Locale.US, it)}", color = Color(0xFF38BDF8), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.latestEmaMid?.let {
                    Text("EMA Mid ${"%.2f".format(Locale.US, it)}", color = Color(0xFFE879F9), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.latestEmaSlow?.let {
                    Text("EMA Slow ${"%.2f".format(Locale.US, it)}", color = Color(0xFFFB923C), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.latestVwap?.let {
                    Text("VWAP ${"%.2f".format(Locale.US, it)}", color = Color(0xFF22D3EE), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.donchianHigh.lastOrNull()?.value?.let {
                    Text("Range↑ ${"%.2f".format(Locale.US, it)}", color = Color(0xFFF59E0B), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.donchianLow.lastOrNull()?.value?.let {
                    Text("Range↓ ${"%.2f".format(Locale.US, it)}", color = Color(0xFFF59E0B), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.swingHigh?.let {
                    Text("Swing↑ ${"%.2f".format(Locale.US, it)}", color = Color(0xFFFFD84D), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.swingLow?.let {
                    Text("Swing↓ ${"%.2f".format(Locale.US, it)}", color = Color(0xFFFFD84D), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.breakoutHigh?.let {
                    Text("BO↑ ${"%.2f".format(Locale.US, it)}", color = AstroColors.green, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.breakoutLow?.let {
                    Text("BO↓ ${"%.2f".format(Locale.US, it)}", color = AstroColors.red, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        if (isStandard) {
            // Ringkasan konfluensi strategi aktif
            activeItem?.let { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 9.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val okCount = item.indicators.count { it.ok }
                    Text(
                        "$okCount/${item.total}",
                        color = Color(0xFFFACC15),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0x223DDC97))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                    )
                    item.indicators.forEach { ind ->
                        Text(
                            (if (ind.ok) "✓ " else "✗ ") + ind.name,
                            color = if (ind.ok) AstroColors.green else AstroColors.red,
                            fontSize = 8.5.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color(if (ind.ok) 0x183DDC97 else 0x18FF5C69))
                                .padding(horizontal = 5.dp, vertical = 2.dp),
                        )
                    }
                }
            }
        } else {
            AgentOverlayLegend(
                selectedKey = selectedKey,
                overlay = overlay,
                state = state,
            )
        }

        // ── Chart area ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            when {
                loading && displayCandles.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = AstroColors.gold)
                    }
                }

                displayCandles.isNotEmpty() -> {
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("chartCanvas")
                            .onSizeChanged {
                                chartWidth = it.width.toFloat()
                                chartHeightPx = it.height.toFloat()
                            }
                            // Horizontal pan and pinch zoom of the candle window
                            .pointerInput(Unit) {
                                awaitEachGesture {
                                    // requireUnconsumed = false lets a pan start even when the tap
                                    // detector has already consumed the down event.
                                    awaitFirstDown(requireUnconsumed = false)
                                    // Runs until every pointer is lifted. Each event applies its
                                    // own zoom and pan step.
                                    do {
                                        val event = awaitPointerEvent()
                                        val totalNow = totalCurrent
                                        val zoom = event.calculateZoom()
                                        val pan = event.calculatePan()
                                        if (totalNow > 0 && (zoom != 1f || pan != Offset.Zero)) {
                                            // Pinching out (zoom > 1) shows fewer candles. The
                                            // count stays between min(15, total) and total.
                                            visibleCountFloat = (visibleCountFloat / zoom)
                                                .coerceIn(minOf(15, totalNow).toFloat(), totalNow.toFloat())
                                            visibleCountState = visibleCountFloat.roundToInt()
                                            val candleWidth = chartWidth.coerceAtLeast(1f) / visibleCountFloat
                                            // Candles move by drag distance divided by candle
                                            // width: 900 px across 90 candles is 10 px each, so a
                                            // 50 px drag to the right moves the window 5 candles
                                            // back.
                                            endIndexFloat = (endIndexFloat - pan.x / candleWidth)
                                                .coerceIn(visibleCountFloat, totalNow.toFloat())
                                            endIndexState = endIndexFloat.roundToInt()
                                            // Reaching the newest candle turns live following back
                                            // on, and any pan away from it turns it off.
                                            followLive = endIndexState >= totalNow
                                            priceShift += pan.y / chartWidth.coerceAtLeast(1f) / priceZoom
                                            crosshair = null
                                            // Only pointers that moved are consumed, which lets
                                            // the tap detector see stationary presses.
                                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                                        }
                                    } while (event.changes.any { it.pressed })
                                }
                            }
                            .pointerInput(displayCandles.size) {
                                // Keyed on the visible candle count, so the detector restarts when
                                // that count changes.
                                detectTapGestures(
                                    onDoubleTap = {
                                        // Back to the live, unzoomed view
                                        followLive = true
                                        endIndexState = totalCurrent
                                        visibleCountState = minOf(totalCurrent, 90)
                                        endIndexFloat = totalCurrent.toFloat()
                                        visibleCountFloat = minOf(totalCurrent, 90).toFloat()
                                        priceZoom = 1f
                                        priceShift = 0f
                                        crosshair = null
                                    },
                                    onTap = { position ->
                                        val hitRadius = with(density) { 14.dp.toPx() }
                                        val marker = findMarkerHit(
                                            markersCurrent,
                                            viewCurrent,
                                            chartWidth,
                                            chartHeightPx,
                                            stateCurrent,
                                            indicatorsCurrent,
                                            agentKeyCurrent,
                                            overlayCurrent,
                                            priceZoom,
                                            priceShift,
                                            effRsiFractionCurrent,
                                            followLive,
                                            density,
                                            position,
                                            hitRadius,
                                        )
                                        if (marker != null) onMarkerTap(marker) else crosshair = position
                                    },
                                )
                            },
                    ) {
                        drawTradingChart(
                            state = state,
                            candles = displayCandles,
                            indicators = indicators,
                            markers = markers,
                            startIndex = startIndex,
                            total = total,
                            rsiFraction = rsiFractionSafe,
                            fxRate = fxRate,
                            activeStrategyKey = selectedKey,
                            agentOverlay = overlay,
                            crosshair = crosshair,
                            priceZoom = priceZoom,
                            priceShift = priceShift,
                            markerPhase = execPulsePhase.value,
                            followLive = followLive,
                        )
                    }

                    if (displayCandles.isNotEmpty()) {
                        // Price axis strip on the right: vertical drag zooms the price scale
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .fillMaxHeight((1f - rsiFractionSafe - 0.04f).coerceIn(0.4f, 0.9f))
                                .width(62.dp)
                                .pointerInput(Unit) {
                                    // Dragging down shrinks the zoom by dragAmount/600 per event,
                                    // so 60 px down multiplies it by 0.9. The zoom is kept within
                                    // 0.45–3.5.
                                    detectVerticalDragGestures { _, dragAmount ->
                                        priceZoom = (priceZoom * (1f - dragAmount / 600f))
                                            .coerceIn(0.45f, 3.5f)
                                    }
                                },
                        )

                        // RSI pane strip: vertical drag resizes the RSI pane
                        if (showRsi) {
                            // Height uses the raw fraction, not rsiFractionSafe, because this
                            // strip exists only while showRsi is true. Its height is at least 40
                            // px.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .width(62.dp)
                                    .height(with(LocalDensity.current) {
                                        (chartHeightPx * rsiFraction).coerceAtLeast(40f).toDp()
                                    })
                                    .pointerInput(Unit) {
                                        // Dragging up enlarges the pane, and a drag over the full
                                        // chart height changes the fraction by 1. The fraction
                                        // stays within the 0.12–0.45 range of the comment above
                                        // its declaration.
                                        detectVerticalDragGestures { _, dragAmount ->
                                            rsiFraction = (rsiFraction - dragAmount / chartHeightPx)
                                                .coerceIn(0.12f, 0.45f)
                                        }
                                    },
                            )
                        }
                    }

                    // Candle info tooltip (OHLC) shown at top-left
                    val last = displayCandles.last()
                    // Shows the last visible candle after the live-price adjustment, not
                    // necessarily the newest stored candle.
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(start = 8.dp, top = 4.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xF205080D))
                            .padding(horizontal = 4.dp, vertical = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("O ${last.open.fmt()}", color = AstroColors.muted, fontSize = 9.5.sp)
                        Text("H ${last.high.fmt()}", color = AstroColors.green, fontSize = 9.5.sp)
                        Text("L ${last.low.fmt()}", color = AstroColors.red, fontSize = 9.5.sp)
                        Text(
                            "C ${last.close.fmt()}",
                            color = if (last.close >= last.open) AstroColors.green else AstroColors.red,
                            fontSize = 9.5.sp,
                        )
                    }

                    if (selectedKey == "cheva" && overlay != null) {
                        StrategyLegendInChart(
                            overlay,
                            { legendItem = it },
                            Modifier.align(Alignment.TopStart),
                        )
                    }

                    // Open-trade label on the entry line, with PnL and a close button
                    if ((isStandard || selectedKey == "aries") && entryLineY != null) {
                        // A missing PnL is shown as 0 and coloured as a gain.
                        val pnl = state.tradePnl ?: 0.0
                        val sideColor = Color(
                            if (state.tradeSide.equals("SELL", ignoreCase = true)) 0xFFEF4444 else 0xFF22C55E
                        )
                        val pnlColor = Color(if (pnl < 0.0) 0xFFDC2626 else 0xFF16A34A)
                        // Currencies not listed use the same offset as EUR.
                        val pnlTextOffset = when (state.currency.uppercase(Locale.US)) {
                            "USD" -> (-0.2).dp
                            "IDR" -> (-0.8).dp
                            "EUR" -> (-0.7).dp
                            else -> (-0.7).dp
                        }
                        Row(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .offset(
                                    x = 8.dp,
                                    y = with(density) { (entryLineY - 10.dp.toPx()).toDp() },
                                )
                                .height(20.dp)
                                .clip(RoundedCornerShape(5.dp))
                                .background(sideColor),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                state.tradeSide.uppercase(Locale.US) +
                                    (if (state.tradeStrategy.isNotBlank()) " · ${state.tradeStrategy}" else ""),
                                modifier = Modifier.padding(start = 7.dp, end = 7.dp),
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = 1.dp)
                                    .height(16.dp)
                                    .clip(RoundedCornerShape(2.5.dp))
                                    .background(Color.White)
                                    .border(1.5.dp, Color(0xFFD1D5DB), RoundedCornerShape(2.5.dp))
                                    .padding(horizontal = 7.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    compactMoney(pnl, state.currency),
                                    modifier = Modifier.offset(y = pnlTextOffset),
                                    color = pnlColor,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            Box(
                                modifier = Modifier
                                    .padding(start = 2.5.dp, end = 2.5.dp)
                                    .size(20.dp)
                                    .clickable { onCloseTrade() },
                                contentAlignment = Alignment.Center,
                            ) {
                                // The 12dp close icon is a white disc with a 1dp grey ring inset
                                // by 0.5dp, so the stroke stays inside the canvas, and a red cross
                                // inset by 3.5dp.
                                Canvas(modifier = Modifier.size(12.dp)) {
                                    drawCircle(Color.White)
                                    drawCircle(
                                        Color(0xFFD1D5DB),
                                        radius = size.minDimension / 2f - 0.5.dp.toPx(),
                                        style = Stroke(1.dp.toPx()),
                                    )
                                    val dim = size.minDimension
                                    val inset = 3.5.dp.toPx()
                                    val strokeWidth = 1.5.dp.toPx()
                                    val crossColor = Color(0xFFDC2626)
                                    val far = dim - inset
                                    drawLine(
                                        crossColor,
                                        Offset(inset, inset),
                                        Offset(far, far),
                                        strokeWidth,
                                        StrokeCap.Round,
                                    )
                                    drawLine(
                                        crossColor,
                                        Offset(far, inset),
                                        Offset(inset, far),
                                        strokeWidth,
                                        StrokeCap.Round,
                                    )
                                }
                            }
                        }
                    }
                }

                else -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            "Data candle belum tersedia",
                            color = AstroColors.muted,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }

        // ── Candle count + trade levels ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(22.dp)
                .background(Color(0xFF0D1218))
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // total counts all loaded candles, not just the visible window.
            Text(
                "$total candle · drag & pinch",
                color = AstroColors.mutedDim,
                fontSize = 9.sp,
            )
            Spacer(Modifier.weight(1f))
            // Same layer condition as the trade label on the chart.
            if (isStandard || selectedKey == "aries") {
                Text(
                    "Entry ${state.entry} · SL ${state.sl} · TP ${state.tp}",
                    color = AstroColors.mutedDim,
                    fontSize = 9.sp,
                )
            }
        }
    }

    // Strategy detail popup overlay
    legendItem?.let { item ->
        StrategyDetailDialog(item = item, onDismiss = { legendItem = null })
    }

    // Marker detail dialog, shown while loading or once a detail is present
    if (showDetail || markerDetail != null) {
        // Also shown while showDetail is set and the detail is still null, so the dialog can open
        // before the detail arrives.
        MarkerDetailDialog(
            detail = markerDetail,
            show = showDetail,
            onDismiss = onDismissMarkerDetail,
        )
    }
}
