/*
 * Renders the bot's main dashboard in Jetpack Compose: an animated header, status pills, a week
 * strip, the equity card, an agent/strategy tile grid, the open-position card and a log ticker,
 * plus dialogs for strategy detail and the full log. DashboardScreen passes one DashboardState to
 * every card. visualFor turns each StrategyItem plus that state into a StrategyVisualState, and
 * ActiveStrategiesCard uses the results both for tile colours and for the grid's outer border.
 * Agent labels follow a priority chain: operativeCardLabel first, then llmCardLabel, then the rule
 * label from agentRoleLabel; the detail modal repeats the chain through operativeModalVerdict and
 * then llmModalVerdict. User actions leave only through callbacks such as onPower, onTradeAction
 * and onOpenChart, while local Compose state holds only UI choices such as the open strategy modal
 * and the visibility of the log dialog.
 */
package id.astro.trader.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import id.astro.trader.data.DashboardState
import id.astro.trader.data.GuardianStatus
import id.astro.trader.data.LlmDecision
import id.astro.trader.data.LogEntry
import id.astro.trader.data.OperativeDecision
import id.astro.trader.data.StrategyItem
import id.astro.trader.data.VirgoLesson
import id.astro.trader.data.evidenceLineText
import id.astro.trader.data.formatR
import id.astro.trader.data.isoEpochSeconds
import id.astro.trader.data.money
import id.astro.trader.data.operativeLabelText
import id.astro.trader.data.operativeTickerLine
import id.astro.trader.data.parseIdNumber
import id.astro.trader.data.signedMoney
import id.astro.trader.data.wibWallToBrokerClock
import id.astro.trader.ui.components.AstroButton
import id.astro.trader.ui.components.AstroCard
import id.astro.trader.ui.components.ModalBox
import id.astro.trader.ui.components.Sparkline
import id.astro.trader.ui.components.StaleDataBanner
import id.astro.trader.ui.components.StatusRow
import id.astro.trader.ui.components.WeekStrip
import id.astro.trader.ui.icons.AstroIcons
import id.astro.trader.ui.theme.Accent2
import id.astro.trader.ui.theme.AstroColors
import id.astro.trader.ui.theme.Border
import id.astro.trader.ui.theme.Dim
import id.astro.trader.ui.theme.DimColor
import id.astro.trader.ui.theme.Mono
import java.text.DecimalFormat
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tile order when AI agents are off. ActiveStrategiesCard takes, for each name here, the first
 * StrategyItem whose name matches ignoring case. Items whose names are not listed are dropped,
 * unless no name matches at all, in which case the raw list is used instead.
 */
private val dashboardOrder = listOf("Niejar", "Nathan", "Rauza", "Cheva", "Aries", "Cancer", "Virgo", "Libra")
/**
 * Tile order when AI agents are on. LogModal uses the same order to build agent process lines from
 * the agent cards when the state carries none.
 */
private val agentCardOrder = listOf("Niejar", "Aries", "Virgo", "Libra", "Cancer", "Cheva", "Nathan", "Rauza")
/**
 * Maps an agent name to the role text shown as a tile title and as the strategy modal title;
 * lookups fall back to the name itself. agentCardMark receives this value as its role, so its
 * Supervisor checks depend on the "Supervisor" entry here.
 */
internal val agentRoleByName = mapOf(
    "Niejar" to "Supervisor",
    "Cancer" to "Regime",
    "Cheva" to "Teknikal",
    "Libra" to "Berita",
    "Nathan" to "Volatilitas",
    "Rauza" to "Probabilitas",
    "Virgo" to "Evaluator",
    "Aries" to "Eksekutor"
)

/**
 * Base colour per agent in AI mode. visualFor uses it for standby tiles and for tiles whose label
 * tint is neutral or missing; names not in the map fall back to AstroColors.Muted.
 */
private val agentColorByName = mapOf(
    "Niejar" to Color(0xFFEAB308),
    "Cancer" to Color(0xFF3B82F6),
    "Cheva" to Color(0xFF22D3EE),
    "Libra" to Color(0xFFA855F7),
    "Nathan" to Color(0xFFF97316),
    "Rauza" to Color(0xFF14B8A6),
    "Virgo" to Color(0xFFEC4899),
    "Aries" to Color(0xFF6366F1)
)
/**
 * Colour of the glowing "LLM" badge shown when the engine runs in full mode.
 */
private val AgentBrightGreen = Color(0xFF4ADE80)
/**
 * Orange for strategies with some but not enough conditions met. It is also used for the grid
 * border, the indicator count and warning log lines.
 */
internal val WaitingOrange = Color(0xFFF59E0B)
/**
 * Yellow for strategies at most one condition short, for EXECUTE-tinted agent tiles and for the
 * "Rule Base" badge.
 */
internal val NearReadyYellow = Color(0xFFFACC15)
/**
 * Active colour of the Breakeven button, used for its border, its glow and its label.
 */
private val BeSilver = Color(0xFFC0C6CF)
/**
 * Fill of the Trailing Stop button while trailing is enabled; TradeButton draws it as a solid
 * gradient with dark label text.
 */
private val GoldGradient = Brush.horizontalGradient(
    listOf(
        Color(0xFFFFD76A),
        Color(0xFFF5B301),
        Color(0xFFB8860B),
        Color(0xFFFFE27A)
    )
)
/**
 * Fill of the Breakeven button while breakeven is enabled, in the same role as GoldGradient.
 */
private val SilverGradient = Brush.horizontalGradient(listOf(Color(0xFFF8FAFC), Color(0xFFC0C6CF), Color(0xFF8A939E), Color(0xFFE5E7EB)))

// Matches a sign followed by a digit, optionally with a currency prefix in between.
private val SignedMoneyRegex = Regex("[+-]\\s*(Rp|\\$|€|[A-Z]{3} )?[0-9]")

/**
 * Output of visualFor for one tile. `visual` drives logic such as the grid border, italics and the
 * ready arrow, while the three colours drive drawing. A null nameColor makes the tile title fall
 * back to white for READY or IN_POSITION and to the accent otherwise. AI mode sets nameColor to
 * the accent, and the AI-off branch leaves it null except in the stopped state.
 */
private data class StrategyVisualState(
    val visual: StrategyVisual,
    val label: String,
    val accent: Color,
    val background: Color,
    val cardBorder: Color,
    val nameColor: Color? = null
)

// Header row: robot sized to the text column, title with gradient underline,
// shimmering subtitle and the start/stop button.
@Composable
private fun DashboardHeader(
    title: String,
    subtitle: String,
    onTogglePower: () -> Unit,
    isRunning: Boolean
) {
    // Starts at 0dp, so the first frame draws the robot at the 44dp fallback. When the text
    // column's onSizeChanged reports its height, this state changes and the header recomposes with
    // the robot matched to it.
    var headerHeight by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current
    // Height of the robot in dp. For example, a 40dp text column gives a robot 40dp tall and
    // 28.8dp wide.
    val robotSizeDp = if (headerHeight > 0.dp) headerHeight.value else 44f
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Width is 0.72 of the height; drawHeaderRobot lays out every part as a fraction of the
        // canvas, so the figure keeps its shape at any size.
        HeaderRobot(modifier = Modifier.height(robotSizeDp.dp).width((robotSizeDp * 0.72f).dp))
        Spacer(Modifier.width(8.dp))
        // The weighted column takes all space between the robot and the power button. Its measured
        // height is the only input to the robot size, so a longer title or subtitle that wraps
        // would also make the robot taller.
        Column(
            modifier = Modifier
                .weight(1f)
                .onSizeChanged { size ->
                    headerHeight = with(density) { size.height.toDp() }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The underline is drawn behind the title, 2dp above the box's bottom edge with a 2dp
            // stroke, so it sits on the lower edge of the text box. The gradient fades to
            // transparent at both ends.
            Box(
                modifier = Modifier.drawBehind {
                    drawLine(
                        brush = Brush.horizontalGradient(
                            listOf(Color.Transparent, AstroColors.Cyan, AstroColors.Purple, AstroColors.Cyan, Color.Transparent)
                        ),
                        start = Offset(0f, size.height - 2.dp.toPx()),
                        end = Offset(size.width, size.height - 2.dp.toPx()),
                        strokeWidth = 2.dp.toPx()
                    )
                },
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    title,
                    color = AstroColors.Cyan,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.3).sp,
                    style = TextStyle(fontFamily = FontFamily.SansSerif)
                )
            }
            Spacer(Modifier.height(2.dp))
            ShimmerSubtitle(subtitle)
        }
        Spacer(Modifier.width(10.dp))
        // Green while running and red while stopped. The click only calls onTogglePower, so the
        // colour changes only after the caller updates isRunning.
        val btnBrush = if (isRunning) {
            Brush.verticalGradient(listOf(Color(0xFF50E0A7), AstroColors.Green))
        } else {
            Brush.verticalGradient(listOf(Color(0xFFEF4444), Color(0xFFB91C1C)))
        }
        Box(
            modifier = Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(btnBrush).clickable(onClick = onTogglePower),
            contentAlignment = Alignment.Center
        ) {
            // The content description flips with the running state so accessibility services
            // announce the action a tap would take.
            Icon(
                imageVector = AstroIcons.Power,
                contentDescription = if (isRunning) "Stop Bot" else "Start Bot",
                modifier = Modifier.size(21.dp),
                tint = Color.White
            )
        }
    }
}

/**
 * Reads the dp number held by a Dp state as a plain Float, the counterpart of
 * setDashboardHeaderHeight.
 */
private fun dashboardHeaderHeight(state: MutableState<Dp>): Float = state.value.value

/**
 * Writes a plain Float back into a Dp state as dp, so callers can store a height without building
 * Dp values themselves.
 */
private fun setDashboardHeaderHeight(state: MutableState<Dp>, value: Float) {
 state.value = value.dp
}

// Single-line subtitle with a light band sweeping across the measured text width.
@Composable
private fun ShimmerSubtitle(text: String) {
 // Holds the laid-out text width in pixels, reported by onTextLayout. It is 0 until the first
 // layout, so the first frame sweeps a band across only 140px.
 val widthState = remember { mutableFloatStateOf(0f) }
 // Progress runs linearly from 0 to 1 every 2.8s and then jumps back to 0, so the band always
 // moves left to right.
 val progress = rememberInfiniteTransition(label = "subtitleShimmer").animateFloat(
  initialValue = 0f,
  targetValue = 1f,
  animationSpec = infiniteRepeatable(tween(2800, easing = LinearEasing), RepeatMode.Restart),
  label = "subtitleShimmerProgress"
 )
 // The band starts 70px before the text and ends 70px after it.
 val travel = shimmerSubtitleWidth(widthState) + 140f
 // Worked example: a 200px wide text gives travel 340, so the centre moves from -70 to 270 and the
 // 140px band goes from [-140, 0] to [200, 340]. It is fully off the text at both ends, and the
 // restart is not visible.
 val center = -70f + shimmerProgress(progress) * travel
 // Writing the width from onTextLayout changes state, which recomposes with the new travel.
 // Outside the band the linear gradient clamps to its end colour, CyanDim, so the rest of the line
 // shows plain dim cyan.
 Text(
  text = text,
  color = AstroColors.CyanDim,
  overflow = TextOverflow.Ellipsis,
  maxLines = 1,
  onTextLayout = { updateShimmerSubtitleWidth(widthState, it.size.width.toFloat()) },
  style = TextStyle(
   brush = Brush.linearGradient(
    colors = listOf(AstroColors.CyanDim, Color.White, AstroColors.CyanDim),
    start = Offset(center - 70f, 0f),
    end = Offset(center + 70f, 0f)
   ),
   fontSize = 12.sp,
   fontWeight = FontWeight.Medium
  )
 )
}

/**
 * Reads the measured width. Because ShimmerSubtitle calls it during composition, each width change
 * recomposes the subtitle.
 */
private fun shimmerSubtitleWidth(state: MutableFloatState): Float = state.floatValue

/**
 * Stores the width reported by text layout; later frames compute travel from it.
 */
private fun updateShimmerSubtitleWidth(state: MutableFloatState, value: Float) {
 state.floatValue = value
}

/**
 * Reads the shimmer progress during composition, so the subtitle recomposes on every animation
 * frame rather than only redrawing.
 */
private fun shimmerProgress(state: State<Float>): Float = state.value

/**
 * Reads the blink phase during composition; like the next two helpers, this makes HeaderRobot
 * recompose on every frame of its transition.
 */
private fun headerRobotBlink(state: State<Float>): Float = state.value

/**
 * Reads the pulse phase that drives the chest core scale.
 */
private fun headerRobotPulse(state: State<Float>): Float = state.value

/**
 * Reads the bob phase that drives the vertical wobble.
 */
private fun headerRobotBob(state: State<Float>): Float = state.value

// Animated robot drawn in the header: bobbing, pulsing and blinking.
@Composable
private fun HeaderRobot(modifier: Modifier = Modifier) {
 // All three animations share one infinite transition but have different periods (2.4s bob, 3.6s
 // blink, 1.8s pulse), so the motions drift in and out of phase.
 val transition = rememberInfiniteTransition(label = "headerRobot")
 val bob = transition.animateFloat(
  initialValue = 0f,
  targetValue = 1f,
  animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing), RepeatMode.Restart),
  label = "headerRobotBob"
 )
 val blink = transition.animateFloat(
  initialValue = 0f,
  targetValue = 1f,
  animationSpec = infiniteRepeatable(tween(3600, easing = LinearEasing), RepeatMode.Restart),
  label = "headerRobotBlink"
 )
 val pulse = transition.animateFloat(
  initialValue = 0f,
  targetValue = 1f,
  animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart),
  label = "headerRobotPulse"
 )
 // Eyes are briefly dimmed during a short window of each blink cycle.
 val alpha = if (headerRobotBlink(blink) > 0.9f && headerRobotBlink(blink) < 0.96f) 0.12f else 1f
 // A sine of the phase gives a factor between 0.82 and 1.18 that grows and shrinks the chest core
 // circles once every 1.8s.
 val scale = sin(headerRobotPulse(pulse) * 2f * PI.toFloat()) * 0.18f + 1f
 // The wobble is a fraction of canvas height between -0.015 and 0.015. A 44dp robot therefore
 // moves up and down by about 0.66dp.
 val wobble = sin(headerRobotBob(bob) * 2f * PI.toFloat()) * 0.015f
 // Clipping keeps the bobbing figure and the enlarged chest glow inside the size given by the
 // header instead of drawing over neighbours.
 Canvas(modifier.clipToBounds()) {
  drawHeaderRobot(wobble, scale, alpha)
 }
}

// Draws the header robot onto a canvas, using the given offset fraction and scale factors.
private fun DrawScope.drawHeaderRobot(
    yOffsetFactor: Float,
    pulseScale: Float,
    animVolume: Float
) {
    // Every coordinate below is a fraction of the canvas width or height, so the figure scales
    // with the size DashboardHeader gives it. The outer translate applies the bob and the inner
    // one a fixed downward shift.
    val cx = size.width / 2f
    // Shifts everything vertically by the wobble fraction times the canvas height; a negative
    // value moves the robot up.
    translate(top = yOffsetFactor * size.height) {
        // A constant extra downward shift, applied after the bob, so the antenna tip near the top
        // is not clipped.
        translate(top = size.height * 0.025026178f) {

            // Draw Antenna/Head on top
            withTransform({ scale(scaleX = 1f, scaleY = 1.0052357f, pivot = Offset(cx, -size.height * 0.005f)) }) {
                // The antenna stem runs from 10% down to 5.5% of the height, meeting the head's
                // top edge. The two circles after it form a glow and a tip at 4%.
                drawLine(Color(0xFF9FB2C8), Offset(cx, size.height * 0.1f), Offset(cx, size.height * 0.055f), strokeWidth = size.height * 0.016f, cap = StrokeCap.Round)
                drawCircle(AstroColors.cyan.copy(alpha = 0.25f), radius = size.height * 0.045f, center = Offset(cx, size.height * 0.04f))
                drawCircle(AstroColors.cyan, radius = size.height * 0.026f, center = Offset(cx, size.height * 0.04f))

                // Two side discs at 7.5% and 92.5% of the width, centred at 30% height, each with
                // a smaller cyan centre.
                listOf(size.width * 0.075f, size.width * 0.925f).forEach { x ->
                    drawCircle(AstroColors.blue, radius = size.height * 0.062f, center = Offset(x, size.height * 0.3f))
                    drawCircle(AstroColors.cyan, radius = size.height * 0.022f, center = Offset(x, size.height * 0.3f))
                }

                // Head: a rounded rectangle from 10% to 50% of the height across 80% of the width,
                // shaded with a vertical gradient that matches its own top and bottom.
                drawRoundRect(
                    brush = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFDCE6F2), Color(0xFFB9C8DC)), startY = size.height * 0.1f, endY = size.height * 0.5f),
                    topLeft = Offset(size.width * 0.1f, size.height * 0.1f),
                    size = Size(size.width * 0.8f, size.height * 0.4f),
                    cornerRadius = CornerRadius(size.height * 0.09f, size.height * 0.09f)
                )
                // Dark visor inset inside the head; the eyes and the mouth arc are drawn on top of
                // it.
                drawRoundRect(Color(0xFF0B1220), topLeft = Offset(size.width * 0.165f, size.height * 0.155f), size = Size(size.width * 0.67f, size.height * 0.3f), cornerRadius = CornerRadius(size.height * 0.065f, size.height * 0.065f))

                // Eyes at 35% and 65% of the width. A faint fixed glow sits behind an inner bar
                // whose height is 7.5% of the canvas times animVolume; because the bar is placed
                // at 28% minus half its height, it shrinks toward its own centre during a blink.
                listOf(size.width * 0.35f, size.width * 0.65f).forEach { x ->
                    drawRoundRect(AstroColors.cyan.copy(alpha = 0.25f), topLeft = Offset(x - size.width * 0.085f, size.height * 0.28f - size.height * 0.055f), size = Size(size.width * 0.17f, size.height * 0.11f), cornerRadius = CornerRadius(size.height * 0.05f, size.height * 0.05f))
                    val earH = size.height * 0.075f * animVolume
                    drawRoundRect(AstroColors.cyan, topLeft = Offset(x - size.width * 0.065f, size.height * 0.28f - earH / 2f), size = Size(size.width * 0.13f, earH), cornerRadius = CornerRadius(size.height * 0.035f, size.height * 0.035f))
                }

                // Arc from 20° to 160°. Angles run clockwise from three o'clock, so the sweep
                // passes the bottom of its oval and draws a curve that bends downward.
                drawArc(AstroColors.cyan, startAngle = 20f, sweepAngle = 140f, useCenter = false, topLeft = Offset(size.width * 0.375f, size.height * 0.335f), size = Size(size.width * 0.25f, size.height * 0.11f), style = Stroke(width = size.height * 0.016f, cap = StrokeCap.Round))
                // Semi-transparent highlight in the top-left corner of the head.
                drawOval(Color(0xFFFFFFFF).copy(alpha = 0.5f), topLeft = Offset(size.width * 0.15f, size.height * 0.125f), size = Size(size.width * 0.24f, size.height * 0.06f))

                // Draw Arms
                listOf(size.width * 0.115f, size.width * 0.8f).forEach { x ->
                    drawRoundRect(Color(0xFFDCE6F2), topLeft = Offset(x, size.height * 0.58f), size = Size(size.width * 0.085f, size.height * 0.22f), cornerRadius = CornerRadius(size.height * 0.042f, size.height * 0.042f))
                }

                // Draw Body
                drawRoundRect(brush = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFDCE6F2), Color(0xFFB9C8DC)), startY = size.height * 0.53f, endY = size.height * 0.9f), topLeft = Offset(size.width * 0.21f, size.height * 0.53f), size = Size(size.width * 0.58f, size.height * 0.37f), cornerRadius = CornerRadius(size.height * 0.085f, size.height * 0.085f))
                // Semi-transparent highlight on the upper left of the body.
                drawOval(Color(0xFFFFFFFF).copy(alpha = 0.4f), topLeft = Offset(size.width * 0.27f, size.height * 0.56f), size = Size(size.width * 0.16f, size.height * 0.045f))
                // The outer glow of the chest core scales with pulseScale; at the peak factor of
                // 1.18 its radius is about 12.4% of the height.
                drawCircle(AstroColors.cyan.copy(alpha = 0.25f), radius = size.height * 0.105f * pulseScale, center = Offset(cx, size.height * 0.71f))
                // The solid core also scales with the pulse, while the white centre drawn next
                // keeps a fixed radius.
                drawCircle(AstroColors.cyan, radius = size.height * 0.068f * pulseScale, center = Offset(cx, size.height * 0.71f))
                // Fixed white centre of the chest core; it stays the same size while the rings
                // around it pulse.
                drawCircle(Color.White, radius = size.height * 0.024f, center = Offset(cx, size.height * 0.71f))

                // Draw Feet
                listOf(size.width * 0.3f, size.width * 0.55f).forEach { x ->
                    drawRoundRect(Color(0xFF5A6B84), topLeft = Offset(x, size.height * 0.895f), size = Size(size.width * 0.15f, size.height * 0.055f), cornerRadius = CornerRadius(size.height * 0.027f, size.height * 0.027f))
                }
            }
        }
    }
}

/**
 * onTradeAction is passed unchanged to OpenPositionCard, and the screen never calls it itself.
 */
@Composable
fun DashboardScreen(
    state: DashboardState,
    strategies: List<StrategyItem>,
    onPower: () -> Unit,
    onTradeAction: (String, String, Boolean?) -> Unit,
    onOpenChart: () -> Unit,
    strategyDetail: JSONObject? = null,
    onStrategyDetail: (String) -> Unit = {},
    onCloseStrategyDetail: () -> Unit = {},
    virgoTopLesson: VirgoLesson? = null,
    vpsStatusJson: JSONObject? = null,
    onLessonSelect: (String) -> Unit = {},
    onLessonOpen: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Visibility of the full log dialog. LogTicker's header tap sets it to true and LogModal's
    // dismiss sets it back to false.
    val showLog = remember { mutableStateOf(false) }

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
            onTogglePower = onPower,
            isRunning = state.botRunning,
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

        // Block 4: equity, agents, open position and log ticker; the height decides whether it scrolls
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // DashboardBoxContent is an extension on BoxWithConstraintsScope so it can read
            // maxHeight, the height left for block 4 after the header, status pills and week
            // strip.
            DashboardBoxContent(
                state, strategies, strategyDetail, onStrategyDetail, onCloseStrategyDetail, virgoTopLesson,
                onTradeAction, onOpenChart, showLog, vpsStatusJson, onLessonSelect, onLessonOpen,
            )
        }

        // The log dialog is placed at the end of the column, but because it is a Dialog it opens
        // in its own window and does not affect the column layout.
        if (showLog.value) {
            // Dismissing the dialog is the only path that resets the flag; the dialog's own close
            // button and outside taps both lead here.
            LogModal(state = state, onDismiss = { showLog.value = false })
        }
    }
}

// BoxWithConstraints content for the dashboard column.
@Composable
private fun BoxWithConstraintsScope.DashboardBoxContent(
    state: DashboardState,
    strategies: List<StrategyItem>,
    strategyDetail: JSONObject?,
    onStrategyDetail: (String) -> Unit,
    onCloseStrategyDetail: () -> Unit,
    virgoTopLesson: VirgoLesson?,
    onTradeAction: (String, String, Boolean?) -> Unit,
    onOpenChart: () -> Unit,
    showLogModal: MutableState<Boolean>,
    vpsStatusJson: JSONObject?,
    onLessonSelect: (String) -> Unit,
    onLessonOpen: () -> Unit,
) {
    // maxHeight is the space left in the weighted box, not the screen height. Below 620dp every
    // card goes into one scrolling column; at 620dp or more the cards are fixed and the log ticker
    // takes the rest.
    val h = maxHeight
    if (h < 620.dp) {
        // Very short: the whole dashboard scrolls as one.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(12.dp))
            // The equity card is first in both branches, so the figure stays at the top in both
            // layouts.
            EquityCard(state)
            Spacer(Modifier.height(12.dp))
            // The tile grid is shown here with the same arguments as in the fixed layout, so its
            // modal behaves the same in both.
            ActiveStrategiesCard(strategies, state, strategyDetail, onStrategyDetail, onCloseStrategyDetail, virgoTopLesson)
            Spacer(Modifier.height(12.dp))
            // In both layouts the open-position card receives the trade action and chart callbacks
            // directly.
            OpenPositionCard(state, onTradeAction, onOpenChart)
            Spacer(Modifier.height(12.dp))
            // No fill flag here, so the ticker wraps to its four lines. The lambda opens the full
            // log dialog.
            LogTicker(state) { showLogModal.value = true }
            Spacer(Modifier.height(12.dp))
            // Chart card, VPS signal log, strategy stack and Virgo lesson card: there is room for
            // them only while the whole dashboard scrolls.
            ChartCard(modifier = Modifier.fillMaxWidth(), onOpenChart = onOpenChart)
            Spacer(Modifier.height(12.dp))
            // SignalLogViewer draws nothing and adds no spacer when the status JSON is null, so
            // the gap stays even.
            SignalLogViewer(json = vpsStatusJson)
            // Strategy rows come from the same list as the tile grid, but here every strategy is
            // shown in list order with no eight-item cap.
            StrategyStack(strategies = strategies, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            // The lesson card is drawn even without a lesson and shows its own empty text; tapping
            // opens the lessons and tapping the title selects one.
            VirgoLessonCard(lesson = virgoTopLesson, onSelect = onLessonSelect, onOpen = onLessonOpen, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
        }
    } else {
        // Normal/wide: everything above stays fixed and the Trade Log fills
        // all the remaining vertical space.
        Column(Modifier.fillMaxSize()) {
            // Card order and 12dp spacing mirror the scrolling branch so the two layouts look
            // the same apart from the log and the cards below it.
            Spacer(Modifier.height(12.dp))
            // Same card as in the scrolling branch; only the ticker's sizing differs below.
            EquityCard(state)
            Spacer(Modifier.height(12.dp))
            // Same tile grid as the scrolling branch, again with the caller's detail and
            // callbacks.
            ActiveStrategiesCard(strategies, state, strategyDetail, onStrategyDetail, onCloseStrategyDetail, virgoTopLesson)
            Spacer(Modifier.height(12.dp))
            // Same open-position card; the fixed height above the ticker is the sum of these three
            // cards and their spacers.
            OpenPositionCard(state, onTradeAction, onOpenChart)
            Spacer(Modifier.height(12.dp))
            // The weighted box takes all remaining height, and the ticker fills it with fillHeight
            // set, so a taller screen shows a taller log card.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // Passing true makes LogTicker and its inner column fill the box instead of
                // wrapping to content.
                LogTicker(state, Modifier.fillMaxSize(), true) { showLogModal.value = true }
            }
            // Trailing spacer that matches the spacing at the end of the scrolling branch.
            Spacer(Modifier.height(12.dp))
        }
    }
}

// Chart card: a button that opens the full-screen chart.
@Composable
private fun ChartCard(modifier: Modifier = Modifier, onOpenChart: () -> Unit) {
    // Card with a title and a button. Tapping it only calls onOpenChart; the chart itself is shown
    // elsewhere.
    AstroCard(modifier = modifier, padding = 11.dp) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted title pushes the button to the right edge.
            Text("Chart", modifier = Modifier.weight(1f), color = AstroColors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            AstroButton("Buka Chart", onClick = onOpenChart)
        }
    }
}

// VPS status as label/value rows; nothing is drawn without it.
@Composable
private fun SignalLogViewer(json: JSONObject?) {
    // A null status skips the whole card, including the spacer at the end of this function.
    if (json == null) return
    AstroCard(padding = 11.dp) {
        Text("Signal Log", color = AstroColors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // One row per key, in the order the JSON object returns its keys. optString turns
        // non-string values into text and gives an empty string for a key that has no usable
        // value.
        json.keys().forEach { key -> ActiveStrategyRow(key, json.optString(key), AstroColors.text) }
    }
    // The spacer belongs to this viewer so the gap below it disappears along with the card when
    // there is no status.
    Spacer(Modifier.height(12.dp))
}

// One row per strategy with its readiness; green while it has a signal.
@Composable
private fun StrategyStack(strategies: List<StrategyItem>, modifier: Modifier = Modifier) {
    // Lists every strategy in the order given, including inactive ones.
    AstroCard(modifier = modifier, padding = 11.dp) {
        Text("Strategi", color = AstroColors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        strategies.forEach {
            // Inactive strategies show "Off" instead of their readiness text. The colour depends
            // only on hasSignal, so an inactive strategy that still reports a signal is drawn
            // green.
            ActiveStrategyRow(it.name, if (it.active) it.readiness else "Off", if (it.hasSignal) AstroColors.green else AstroColors.muted)
        }
    }
}

// Evaluator lesson: the title selects the lesson, the card opens the lessons.
@Composable
private fun VirgoLessonCard(
    lesson: VirgoLesson?,
    onSelect: (String) -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card opens the lessons. The title below has its own clickable, which handles taps
    // on the title and calls onSelect with the lesson id instead.
    AstroCard(modifier = modifier.clickable(onClick = onOpen), padding = 11.dp) {
        // Pink header text, the same colour the Virgo lesson box in the strategy modal uses.
        Text("Pelajaran teratas Evaluator", color = Color(0xFFEC4899), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // Without a lesson only the placeholder text shows; the card stays clickable and still
        // calls onOpen.
        if (lesson == null) {
            Text("Belum ada pelajaran", color = AstroColors.mutedDim, fontSize = 11.sp)
        } else {
            // A blank title falls back to a generic label so there is always a tappable line for
            // selecting the lesson.
            Text(lesson.title.ifBlank { "Pelajaran Evaluator" }, modifier = Modifier.clickable { onSelect(lesson.id) }, color = AstroColors.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(lesson.detail, color = AstroColors.muted, fontSize = 11.sp, lineHeight = 14.sp)
        }
    }
}

// Equity card: the equity figure, today's profit and percentage, the daily loss limit bar,
// and the deposit, withdraw and net row.
@Composable
private fun EquityCard(s: DashboardState) {
    // Reads only the DashboardState it is given; there is no local state here, so every number
    // changes only when the caller passes a new state.
    AstroCard(padding = 11.dp) {
        Column {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column {
                    Text("Equity", color = AstroColors.muted, fontSize = 11.sp)
                    // The equity is greyed out while the data is stale, and the stale banner below
                    // explains why.
                    Text(
                        money(s.equity, s.currency),
                        color = if (s.isDataStale) AstroColors.muted else AstroColors.textStrong,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.6).sp,
                        lineHeight = 29.sp,
                    )
                    if (s.isDataStale) {
                        StaleDataBanner(s.statusUpdatedLabel)
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("Hari Ini P/L", color = AstroColors.muted, fontSize = 11.sp)
                    // The daily P/L is green when zero or positive and red when negative, but
                    // muted while the data is stale whatever its sign.
                    Text(
                        signedMoney(s.dailyProfit, s.currency),
                        color = if (s.isDataStale) AstroColors.muted else if (s.dailyProfit >= 0) AstroColors.green else AstroColors.red,
                        fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp,
                    )
                    // Only a "+" is added; negative values already carry their "-" from
                    // formatting. So -1.234 gives "-1.23%" and 0.0 gives "+0.00%", and Locale.US
                    // keeps the decimal point whatever the device locale.
                    val sign = if (s.dailyProfitPct >= 0) "+" else ""
                    Text(
                        "$sign${"%.2f".format(Locale.US, s.dailyProfitPct)}%",
                        color = AstroColors.textStrong,
                        fontSize = 10.5.sp, fontWeight = FontWeight.Medium,
                    )
                }
            }
            Spacer(Modifier.height(2.dp))
            // The sparkline draws the equity history with the deposit as its reference line. A
            // null deposit passes null, so no deposit reference is given.
            Sparkline(
                s.equityHistory,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp),
                lineColor = Color(0x443DDC97),
                fillTop = Color.Transparent,
                showBaseline = true,
                referenceValue = s.deposit?.toFloat()
            )
            Spacer(Modifier.height(1.dp))
            // A non-positive limit means there is no daily loss limit.
            val unlimited = s.dailyLossLimit <= 0.0
            // With no limit, the amount used is today's loss as a positive number and 0 on a
            // profitable day: a daily profit of -35 gives 35 and +20 gives 0. With a limit, the
            // state's own figure is used.
            val lossUsed = if (unlimited) (-s.dailyProfit).coerceAtLeast(0.0) else s.dailyLossUsed
            // A remaining value from the state wins. Otherwise, with a limit, it is the limit plus
            // today's profit: limit 100 and profit -35 give 65, while a profit of +20 gives 120,
            // more than the limit itself.
            val lossRemaining = s.lossRemaining ?: if (unlimited) null else (s.dailyLossLimit + s.dailyProfit)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Batas Loss Harian", color = AstroColors.muted, fontSize = 10.5.sp)
                // Unlimited shows "used / ∞". A limit shows "remaining / limit", and a missing
                // remaining value prints as zero.
                Text(
                    if (unlimited) "${money(lossUsed, s.currency)} / ∞"
                    else "${money(lossRemaining ?: 0.0, s.currency)} / ${money(s.dailyLossLimit, s.currency)}",
                    color = AstroColors.muted,
                    fontSize = 10.5.sp,
                )
            }
            Spacer(Modifier.height(3.dp))
            // The bar fill is the share of the limit still left, clamped to 0..1. 65 of 100 gives
            // 0.65, a profitable day clamps to 1, and an unlimited day gives an empty bar.
            val frac = if (unlimited) 0f else ((lossRemaining ?: 0.0) / s.dailyLossLimit).coerceIn(0.0, 1.0).toFloat()
            val pct = frac * 100.0
            // Thresholds on the percentage left: above 50 is green, 25 to 50 inclusive is gold,
            // below 25 is red. So 0.65 is green, exactly 0.50 is gold and 0.20 is red.
            val barColor = when {
                unlimited -> AstroColors.mutedDim
                pct > 50.0 -> AstroColors.green
                pct >= 25.0 -> AstroColors.gold
                else -> AstroColors.red
            }
            // Dark track with rounded ends; the inner box fills fillMaxWidth(frac) of it, so a
            // fraction of 0 draws no fill.
            Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(3.dp)).background(Color(0xFF262B32))) {
                Box(Modifier.fillMaxHeight().fillMaxWidth(frac).background(barColor))
            }
            Spacer(Modifier.height(4.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Deposit, withdraw and net share the row by weights 1 : 1.1 : 1.1, each cut to
                // one line. A null amount shows "—".
                Text(
                    "💰 Deposit: ${s.deposit?.let { money(it, s.currency) } ?: "—"}",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // Withdraw is always gold, whatever its sign.
                Text(
                    "💸 Withdraw: ${s.withdraw?.let { money(it, s.currency) } ?: "—"}",
                    modifier = Modifier.weight(1.1f),
                    color = AstroColors.gold,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // Net uses signed formatting and is green when zero or above and red below. A null
                // net prints "—" in white and is right-aligned to the card edge.
                Text(
                    "📈 Net: ${s.net?.let { signedMoney(it, s.currency) } ?: "—"}",
                    modifier = Modifier.weight(1.1f),
                    color = s.net?.let { if (it >= 0) AstroColors.green else AstroColors.red } ?: Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    textAlign = TextAlign.End
                )
            }
        }
    }
}

/**
 * Formats an ISO instant as HH:mm:ss at a fixed offset given in minutes. For example, an instant
 * at 12:00:00Z with offsetMin 180 gives "15:00:00". Blank input, text Instant.parse rejects, or an
 * offset ZoneOffset refuses (beyond ±18 hours) all give the "--:--:--" placeholder.
 */
fun brokerClock(iso: String, offsetMin: Int): String {
    if (iso.isBlank()) return "--:--:--"
    return try {
        // The offset is applied as whole seconds, so an offset such as 330 minutes gives a
        // half-hour shift.
        val ld = Instant.parse(iso).atOffset(ZoneOffset.ofTotalSeconds(offsetMin * 60))
        String.format(Locale.US, "%02d:%02d:%02d", ld.hour, ld.minute, ld.second)
    } catch (_: Exception) { "--:--:--" }
}

/**
 * Turns an ISO instant into Indonesian "time ago" text. Blank or unparseable input gives an empty
 * string, which callers use to omit the relative part.
 */
internal fun agentAgo(iso: String): String {
    if (iso.isBlank()) return ""
    return try {
        val tMs = Instant.parse(iso).toEpochMilli()
        // Timestamps in the future are clamped to 0 and show "0 detik lalu"; integer division
        // drops any fraction of a second.
        val sAgo = maxOf(0L, (System.currentTimeMillis() - tMs) / 1000)
        // Examples: 45s gives "45 detik lalu", 150s gives "2 menit lalu", 3,900s gives "1 jam 5
        // menit lalu", 7,200s gives "2 jam lalu", and 90,000s gives "1 hari lalu".
        when {
            sAgo < 60    -> "$sAgo detik lalu"
            sAgo < 3600  -> "${sAgo / 60} menit lalu"
            sAgo < 86400 -> {
                val jam = sAgo / 3600
                val mnt = (sAgo % 3600) / 60
                if (mnt > 0) "$jam jam $mnt menit lalu" else "$jam jam lalu"
            }
            else -> "${sAgo / 86400} hari lalu"
        }
    } catch (_: Exception) { "" }
}

/**
 * Colour for a verdict word after trimming and upper-casing: green for agree, red for reject,
 * yellow for executing or executed, muted for anything else. The detail modal uses it as its last
 * colour fallback.
 */
internal fun agentVerdictColor(v: String): Color = when (v.trim().uppercase()) {
    "SETUJU", "ACC"    -> Color(0xFF3DDC97)
    "TOLAK"            -> Color(0xFFFF5C69)
    "MENGEKSEKUSI",
    "DIEKSEKUSI"       -> Color(0xFFFACC15)
    else               -> AstroColors.muted
}

/**
 * Label per peran agen menurut verdict (tolak/setuju/mengeksekusi).
 * Mengembalikan (label, AgentLabelTint), atau null bila tidak ada label khusus untuk peran/verdict ini.
 */
fun agentRoleLabel(
    role: String, verdict: String?, rawVerdict: String,
    dir: String, conf: String, activity: String,
    strategyLabel: String = "",
    liveLines: List<String> = emptyList(),
): Pair<String, AgentLabelTint>? {
    // Role and verdicts are trimmed and lower-cased once here. A null verdict becomes empty and
    // falls through to the final branch.
    val r  = role.trim()
    val vL = verdict?.trim()?.lowercase() ?: ""
    val rv = rawVerdict.trim().lowercase()
    return when {
        // Checked before any verdict, so the Evaluator always shows "Evaluasi" whatever it
        // reports.
        r.equals("Evaluator", true) -> "Evaluasi" to AgentLabelTint.NEUTRAL
        // Reject labels are neutral for every role. Regime shows "FLAT" when its activity or a
        // live line starts with "Regime FLAT", and "Netral" otherwise.
        vL == "tolak" -> when {
            r.equals("Volatilitas",  true) -> "Tidak Lolos" to AgentLabelTint.NEUTRAL
            r.equals("Probabilitas", true) -> "Tidak Sepakat" to AgentLabelTint.NEUTRAL
            r.equals("Supervisor",   true) -> "Tahan" to AgentLabelTint.NEUTRAL
            r.equals("Eksekutor",    true) -> "Siaga" to AgentLabelTint.NEUTRAL
            // isRegimeFlat checks the activity first and then every live line, so one matching
            // live line is enough for "FLAT".
            r.equals("Regime",       true) -> if (isRegimeFlat(activity, liveLines)) "FLAT" to AgentLabelTint.NEUTRAL else "Netral" to AgentLabelTint.NEUTRAL
            else -> "Netral" to AgentLabelTint.NEUTRAL
        }
        // Agree labels depend on role and direction; the checks below run in order, so the more
        // specific News test comes first.
        vL == "setuju" -> when {
            // A plain "agree" raw verdict from News, with no direction suffix, gives "Scanning" or
            // "Clear". Only directional raw verdicts reach the Buy/Sell labels in the next branch.
            r.equals("Berita", true) && rv == "agree" -> when {
                activity.contains("tidak bisa diambil") -> "Scanning" to AgentLabelTint.NEUTRAL
                else -> "Clear" to AgentLabelTint.NEUTRAL
            }
            r.equals("Berita",       true) -> when (dir) {
                "BUY"  -> "Buy" to AgentLabelTint.BUY
                "SELL" -> "Sell" to AgentLabelTint.SELL
                else   -> "Clear" to AgentLabelTint.NEUTRAL
            }
            // The direction word is built first. When there is no direction the label is
            // "Menunggu", and when there is no confidence only the direction is shown.
            r.equals("Probabilitas", true) -> {
                val e = if (dir == "BUY") "Buy" else if (dir == "SELL") "Sell" else ""
                when {
                    e.isEmpty()      -> "Menunggu" to AgentLabelTint.NEUTRAL
                    conf.isEmpty()   -> e to agentTintOf(dir)
                    // Confidence longer than three characters is added after a space, shorter ones
                    // go in parentheses: "72%" gives "Buy (72%)" and "tinggi" gives "Buy tinggi".
                    conf.length > 3  -> "$e $conf" to agentTintOf(dir)
                    else             -> "$e ($conf)" to agentTintOf(dir)
                }
            }
            // Supervisor agreement reads as an approval, tinted by side; without a direction it is
            // a neutral "ACC".
            r.equals("Supervisor",   true) -> when (dir) {
                "BUY"  -> "ACC Buy" to AgentLabelTint.BUY
                "SELL" -> "ACC Sell" to AgentLabelTint.SELL
                else   -> "ACC" to AgentLabelTint.NEUTRAL
            }
            // Executor agreement always gets the EXECUTE tint, with the side added when known.
            r.equals("Eksekutor",    true) -> when (dir) {
                "BUY"  -> "Eksekusi Buy" to AgentLabelTint.EXECUTE
                "SELL" -> "Eksekusi Sell" to AgentLabelTint.EXECUTE
                else   -> "Eksekusi" to AgentLabelTint.EXECUTE
            }
            // Volatility has no direction, so agreement only means it passed.
            r.equals("Volatilitas",  true) -> "Lolos" to AgentLabelTint.NEUTRAL
            // For the technical role a non-blank strategy label replaces the word Buy or Sell but
            // keeps the side's tint.
            r.equals("Teknikal",     true) -> when {
                dir == "BUY" && strategyLabel.trim().isNotBlank() -> strategyLabel.trim() to AgentLabelTint.BUY
                dir == "BUY"  -> "Buy" to AgentLabelTint.BUY
                dir == "SELL" && strategyLabel.trim().isNotBlank() -> strategyLabel.trim() to AgentLabelTint.SELL
                dir == "SELL" -> "Sell" to AgentLabelTint.SELL
                else          -> "Netral" to AgentLabelTint.NEUTRAL
            }
            else -> when (dir) {
                "BUY"  -> "Buy" to AgentLabelTint.BUY
                "SELL" -> "Sell" to AgentLabelTint.SELL
                else   -> "Netral" to AgentLabelTint.NEUTRAL
            }
        }
        // The executing verdict gives the same labels as executor agreement, whatever the role.
        vL == "mengeksekusi" -> when (dir) {
            "BUY"  -> "Eksekusi Buy" to AgentLabelTint.EXECUTE
            "SELL" -> "Eksekusi Sell" to AgentLabelTint.EXECUTE
            else   -> "Eksekusi" to AgentLabelTint.EXECUTE
        }
        else -> when {
            // Unknown or empty verdicts: only Supervisor, Executor and Probability get a waiting
            // label. Other roles return null so the caller can fall back to its own status text.
            r.equals("Supervisor",   true) -> "Waiting" to AgentLabelTint.NEUTRAL
            r.equals("Eksekutor",    true) -> "Waiting" to AgentLabelTint.NEUTRAL
            r.equals("Probabilitas", true) -> "Menunggu" to AgentLabelTint.NEUTRAL
            else                           -> null
        }
    }
}

/**
 * Label keputusan LLM untuk kartu Supervisor/Eksekutor.
 * Hanya pada mode "full" dengan validator LLM lolos; peran lain mendapat null.
 */
fun llmCardLabel(
    role: String,
    engineMode: String,
    llmAction: String?,
    llmValidatorOk: Boolean,
    ruleLabel: Pair<String, AgentLabelTint>?,
): Pair<String, AgentLabelTint>? {
    // Gives a label only in "full" engine mode with a passing validator and a non-blank action;
    // every other case returns null so the rule label is used.
    if (engineMode != "full") return null
    if (!llmValidatorOk) return null
    // The action is trimmed and upper-cased, so "buy" and " BUY " are treated the same.
    val a = llmAction?.trim()?.uppercase() ?: ""
    if (a.isEmpty()) return null

    return when {
        // The Supervisor follows the LLM action directly; HOLD, NEUTRAL and CLOSE show a neutral
        // "Diam", and other actions give null.
        role.equals("Supervisor", true) -> when (a) {
            "BUY"   -> "ACC Buy" to AgentLabelTint.BUY
            "SELL"  -> "ACC Sell" to AgentLabelTint.SELL
            "HOLD", "NEUTRAL", "CLOSE" -> "Diam" to AgentLabelTint.NEUTRAL
            else -> null
        }
        // The Executor shows execution only when the rule label already says "Eksekusi" for the
        // same side. An LLM BUY with the rule label "Eksekusi Sell", or with no rule label, gives
        // "Siaga".
        role.equals("Eksekutor", true) -> when (a) {
            "BUY"  -> if (ruleLabel?.first == "Eksekusi Buy")
                          "Eksekusi Buy" to AgentLabelTint.EXECUTE
                      else "Siaga" to AgentLabelTint.NEUTRAL
            "SELL" -> if (ruleLabel?.first == "Eksekusi Sell")
                          "Eksekusi Sell" to AgentLabelTint.EXECUTE
                      else "Siaga" to AgentLabelTint.NEUTRAL
            "HOLD", "NEUTRAL", "CLOSE" -> "Siaga" to AgentLabelTint.NEUTRAL
            else -> null
        }
        else -> null
    }
}

/**
 * Builds the detail modal's verdict from the LLM gate, for use when no operative decision gives
 * one. It returns null in standby, for unconfirmed agents and whenever llmCardLabel gives no
 * label.
 */
fun llmModalVerdict(
    role: String,
    engineMode: String,
    llmAction: String?,
    llmValidatorOk: Boolean,
    ruleLabel: Pair<String, AgentLabelTint>?,
    ruleFallbackText: String,
    monitorVonis: String,
    monitorSkor: String,
    monitorStrategi: String,
    standby: Boolean,
    unconfirmed: Boolean,
): ModalLlmVerdict? {
    // Standby and unconfirmed agents get no verdict block; the caller then shows its own "Standby"
    // or "Menunggu" header.
    if (standby || unconfirmed) return null
    // The same gate as the tile label, so the modal and the tile agree on when the LLM decision is
    // shown.
    val gate = llmCardLabel(role, engineMode, llmAction, llmValidatorOk, ruleLabel)
        ?: return null
    // The rule value on the sensor line is the rule label, else the fallback snapshot, else the
    // monitor verdict, else "—", taking the first that is not blank.
    val vLabel = ruleLabel?.first?.takeIf { it.isNotBlank() }
        ?: ruleFallbackText.takeIf { it.isNotBlank() }
        ?: monitorVonis.takeIf { it.isNotBlank() }
        ?: "—"
    // Strategy comes before score. With rule label "ACC Buy", strategy "S1" and score "78" the
    // line reads "Sensor rule: ACC Buy · S1 · 78".
    val sensorParts = listOf(monitorStrategi, monitorSkor).filter { it.isNotBlank() }
    val sensor = buildString {
        append("Sensor rule: ")
        append(vLabel)
        if (sensorParts.isNotEmpty()) {
            append(" · ")
            append(sensorParts.joinToString(" · "))
        }
    }
    // The main line carries the gated LLM label and the gate's tint; the built sensor summary and
    // fixed header texts go with it.
    return ModalLlmVerdict(
        "Keputusan LLM: ${gate.first}",
        gate.second,
        sensor,
        "Data sensor rule terakhir",
        "Sensor rule",
    )
}

/**
 * Label operasional (ACC Buy / Eksekusi Sell / Tolak / …) dari keputusan operatif.
 */
fun operativeCardLabel(
    role: String,
    operative: OperativeDecision?,
): Pair<String, AgentLabelTint>? {
    // No operative decision, or no text for this role from operativeLabelText, gives null. The
    // caller then tries llmCardLabel and then the rule label.
    val op = operative ?: return null
    val txt = operativeLabelText(role, op) ?: return null
    // Decides whether a BUY or SELL action gets the executor tint instead of a side tint.
    val isExec = role.trim().equals("Eksekutor", true)
    // A decision with a block is always neutral, whatever its action or text.
    if (op.blockedBy != null) return txt to AgentLabelTint.NEUTRAL
    // The action is checked first. The text comparisons that follow only apply when the action is
    // neither BUY nor SELL.
    val act = op.action.trim().uppercase(Locale.US)
    val tint = when {
        // For the Executor either side gives the EXECUTE tint; for other roles the side's own tint
        // is used.
        act == "BUY"  -> if (isExec) AgentLabelTint.EXECUTE else AgentLabelTint.BUY
        act == "SELL" -> if (isExec) AgentLabelTint.EXECUTE else AgentLabelTint.SELL
        txt == "Eksekusi Buy"  -> AgentLabelTint.EXECUTE
        txt == "Eksekusi Sell" -> AgentLabelTint.EXECUTE
        txt == "ACC Buy"       -> AgentLabelTint.BUY
        txt == "ACC Sell"      -> AgentLabelTint.SELL
        // A rejection is drawn with the sell (red) tint; any text not listed is neutral.
        txt == "Tolak"         -> AgentLabelTint.SELL
        else                   -> AgentLabelTint.NEUTRAL
    }
    return txt to tint
}

/** Baris sensor rule dari blok rule keputusan operatif; kosong bila tidak ada verdict rule. */
fun operativeRuleSensorLine(op: OperativeDecision): String {
    // Needs a rule block with a non-blank verdict; otherwise the empty line makes callers skip the
    // sensor text.
    val r = op.rule ?: return ""
    val verdict = r.verdict.trim()
    if (verdict.isBlank()) return ""
    // A score of zero or below is left out. Verdict "SETUJU", strategy "S1" and score 82 give
    // "Sensor rule: SETUJU · S1 · 82/100".
    val parts = listOf(
        r.strategy.trim(),
        if (r.score > 0) "${r.score}/100" else "",
    ).filter { it.isNotBlank() }
    return buildString {
        append("Sensor rule: ")
        append(verdict)
        if (parts.isNotEmpty()) {
            append(" · ")
            append(parts.joinToString(" · "))
        }
    }
}

/**
 * Vonis operatif untuk modal detail agen; null saat standby, belum terkonfirmasi, atau tanpa label kartu.
 */
fun operativeModalVerdict(
    role: String,
    operative: OperativeDecision?,
    ruleLabel: Pair<String, AgentLabelTint>?,
    ruleFallbackText: String,
    monitorVonis: String,
    monitorSkor: String,
    monitorStrategi: String,
    standby: Boolean,
    unconfirmed: Boolean,
): ModalLlmVerdict? {
    // Order of checks: no operative decision, standby, an unconfirmed agent, or no card label for
    // this role each give null, and the caller then falls back to llmModalVerdict.
    val op = operative ?: return null
    if (standby || unconfirmed) return null
    val row = operativeCardLabel(role, op) ?: return null
    val v = row.first
    val tint = row.second
    val labelSensor = "Sensor rule"
    // The source is compared after trimming and lower-casing, so "LLM" and " llm " both count as
    // an LLM decision.
    val fromLlm = op.source.trim().lowercase(Locale.US) == "llm"
    // A block takes precedence: the `return` inside this branch leaves the function with a neutral
    // verdict, so only the later branches assign `vonis`. A block with reason "spread" shows
    // "<label> — spread".
    val vonis = if (op.blockedBy != null) {
        val detail = op.blockedBy.reason.trim()
        val text = if (detail.isBlank()) v else "$v — $detail"
        return ModalLlmVerdict(
            text,
            AgentLabelTint.NEUTRAL,
            operativeRuleSensorLine(op),
            "Data sensor rule terakhir",
            labelSensor,
        )
    } else if (v == "Tolak") {
        // A rejection always reads as an LLM decision, with the rejection reason after a dash when
        // present.
        val reason = op.rejectionReason.trim()
        if (reason.isBlank()) "Keputusan LLM: Tolak" else "Keputusan LLM: Tolak — $reason"
    } else if (fromLlm) {
        "Keputusan LLM: $v"
    } else {
        "Keputusan: $v"
    }
    // LLM verdicts carry the deterministic sensor line; other sources show the verdict row instead.
    return ModalLlmVerdict(
        vonis,
        tint,
        if (fromLlm) operativeRuleSensorLine(op) else "",
        if (fromLlm) "Data sensor rule terakhir" else "Data nyata terakhir",
        if (fromLlm) labelSensor else "Vonis",
    )
}

/**
 * Blok "Penilaian LLM" tampil bila sumber operatif LLM, ada `llm_decision`, dan waktunya
 * cocok dengan waktu LLM operatif (atau salah satunya kosong).
 */
fun operativeLlmDetailVisible(
    operative: OperativeDecision?,
    llmDecision: LlmDecision?,
): Boolean {
    // Only a present operative decision can show the block.
    val op = operative ?: return false
    // Only on the LLM path, and only when an llm_decision exists.
    if (op.source.trim().lowercase(Locale.US) != "llm") return false
    // There must be a current LLM decision to show.
    val cur = llmDecision ?: return false
    // A missing llm block or timestamp on the operative side becomes blank, which counts as a
    // match below.
    val opAt = op.llm?.at?.trim().orEmpty()
    val latAt = cur.at.trim()
    // Trimmed timestamps are compared as exact strings, so the same instant written in two formats
    // does not count as a match. A blank value on either side always allows the block.
    return opAt.isBlank() || latAt.isBlank() || opAt == latAt
}

/** True when the activity or any live line starts with "Regime FLAT". */
fun isRegimeFlat(activity: String, liveLines: List<String> = emptyList()): Boolean {
    // Leading whitespace and letter case are ignored; only a prefix counts, so "Regime FLAT" later
    // in the text does not.
    if (activity.trim().startsWith("Regime FLAT", ignoreCase = true)) return true
    return liveLines.any { it.trim().startsWith("Regime FLAT", ignoreCase = true) }
}

/** Rewrites a "Regime TOLAK (FLAT) — diizinkan untuk …" line into the "Regime FLAT" form. */
fun normalizeRegimeGateLine(line: String): String {
    // Anchored to the whole trimmed line and ignoring case. The text after "untuk " is kept
    // verbatim, and a line that does not match is returned unchanged, including its whitespace.
    val m = Regex("""^Regime TOLAK \(FLAT\) — diizinkan untuk (.*)$""", RegexOption.IGNORE_CASE).find(line.trim())
    val action = m?.groupValues?.get(1) ?: return line
    return "Regime FLAT — diizinkan untuk $action"
}

/** Header with the note's broker clock; omit bracket when clock is missing or its M5 bar matches current bar. */
fun llmNoteHeader(
    noteBarTs: String,
    noteAt: String,
    currentBarTs: String,
    brokerOffsetMin: Int,
): String {
    // isoEpochSeconds gives epoch seconds, or null for text it cannot read; null values here
    // choose which fallback builds the clock.
    val noteBarEpoch = isoEpochSeconds(noteBarTs)
    val noteAtEpoch = isoEpochSeconds(noteAt)
    val curBarEpoch = isoEpochSeconds(currentBarTs)
    // The clock comes from the note's bar time first, then from the note time as an instant, then
    // from the note time read as a WIB wall clock. take(5) keeps HH:MM.
    val clockFromBar = when {
        noteBarEpoch != null -> brokerClock(noteBarTs, brokerOffsetMin).take(5)
        noteAtEpoch != null -> brokerClock(noteAt, brokerOffsetMin).take(5)
        noteAt.isNotBlank() -> wibWallToBrokerClock(noteAt, brokerOffsetMin).take(5)
        else -> ""
    }.takeIf { it.isNotBlank() && it != "--:--" }
    if (clockFromBar == null) return "Penilaian LLM"
    // M5 bucket = epoch / 300
    val sameM5 = when {
        // The bar time, when readable, decides the bucket; the note time is only used when there
        // is no readable bar time.
        noteBarEpoch != null -> {
            // Five-minute buckets: epochs 1000 and 1199 both fall in bucket 3, while 1200 starts
            // bucket 4.
            val noteM5 = noteBarEpoch / 300L
            // An unreadable current bar gives null, which never equals the note's bucket, so the
            // clock is shown.
            val curM5 = curBarEpoch?.let { it / 300L }
            noteM5 == curM5
        }
        // With no bar time, the note time as an instant is put into a bucket the same way.
        noteAtEpoch != null -> {
            val noteM5 = noteAtEpoch / 300L
            val curM5 = curBarEpoch?.let { it / 300L }
            noteM5 == curM5
        }
        else -> false
    }
    // A note time that is only a wall clock has no epoch, so it reaches the false branch and
    // always shows the clock in brackets.
    return if (sameM5) "Penilaian LLM" else "Penilaian LLM ($clockFromBar)"
}

/**
 * Prefix for the modal's fallback verdict line, used only when no modal verdict exists.
 */
fun modalVerdictPrefix(role: String): String =
    when {
        // Supervisor and Executor lines read as a verdict; every other role's line is shown as
        // rule sensor output.
        role.equals("Supervisor", ignoreCase = true) -> "Vonis: "
        role.equals("Eksekutor", ignoreCase = true) -> "Vonis: "
        else -> "Sensor rule: "
    }

/** Label for the deterministic sensor line — "Vonis" when the row IS the operative verdict. */
fun modalVonisRowLabel(role: String, modalLlmPresent: Boolean): String =
    if (!modalLlmPresent && (role.equals("Supervisor", ignoreCase = true) || role.equals("Eksekutor", ignoreCase = true))) {
        "Vonis"
    } else {
        "Sensor rule"
    }

/**
 * Any direction other than "SELL" gives the buy tint. Callers pass it only when the direction is
 * BUY or SELL.
 */
private fun agentTintOf(dir: String): AgentLabelTint =
    if (dir == "SELL") AgentLabelTint.SELL else AgentLabelTint.BUY

/**
 * Chooses the corner symbol and colour of a tile. The checks run in a fixed order and the first
 * match returns, so moving a block changes which symbol wins.
 */
private fun agentCardMark(
    label: String,
    rawMark: String,
    inPosition: Boolean,
    role: String = "",
): Pair<String, Color> {
    // While a trade is open, every tile shows the muted dots, whatever its label or mark.
    if (inPosition) return "…" to AstroColors.muted
    val l = label.trim()
    // Idle labels from the LLM path always show dots.
    if (l == "Diam" || l == "Siaga") return "…" to AstroColors.muted
    when {
        // Supervisor approvals show a green play mark and its hold shows a red pause mark. These
        // checks run before the raw mark, so they win over an arrow sent by the agent.
        role.equals("Supervisor", ignoreCase = true) && l == "ACC Buy" -> return "▶" to Color(0xFF3DDC97)
        role.equals("Supervisor", ignoreCase = true) && l == "ACC Sell" -> return "▶" to Color(0xFF3DDC97)
        role.equals("Supervisor", ignoreCase = true) && l == "Tahan" -> return "❚❚" to Color(0xFFFF5C69)
    }
    when {
        // An up or down arrow sent by the agent comes next.
        rawMark == "▲" -> return "▲" to Color(0xFF3DDC97)
        rawMark == "▼" -> return "▼" to Color(0xFFFF5C69)
    }
    when {
        // A label that is "Buy" or "Sell", or starts or ends with that word, gives an arrow.
        // "Eksekusi Buy" ends with " Buy", so an executor buy shows ▲ rather than ✓, and "Buy
        // (72%)" shows ▲ as well.
        l == "Buy" || l.startsWith("Buy ") || l.endsWith(" Buy") -> return "▲" to Color(0xFF3DDC97)
        l == "Sell" || l.startsWith("Sell ") || l.endsWith(" Sell") -> return "▼" to Color(0xFFFF5C69)
    }
    // Exact labels last: acceptance words give a green check and refusal words a red cross.
    // "Tahan" is only reached here for roles other than Supervisor.
    when (label.trim()) {
        "Eksekusi", "ACC", "Lolos" -> return "✓" to Color(0xFF3DDC97)
        "Tidak Sepakat", "Tolak", "Tidak Lolos", "Tahan" -> return "✕" to Color(0xFFFF5C69)
    }
    return "…" to AstroColors.muted
}

/**
 * Rewrites a monitor row value into the role's card wording. Only values whose core, after
 * removing a trailing " BUY" or " SELL", is SETUJU, TOLAK or MENUNGGU are changed; others come
 * back exactly as given.
 */
private fun monitorRowValue(rowLabel: String, value: String): String {
    // Matching uses a trimmed upper-case copy, so "setuju buy" is handled the same as "SETUJU
    // BUY".
    val v = value.trim().uppercase()
    val dir = when {
        v.endsWith(" BUY") -> "BUY"
        v.endsWith(" SELL") -> "SELL"
        else -> ""
    }
    // Removes a trailing side word to get the verdict core, so "SETUJU BUY" gives core "SETUJU"
    // with direction BUY.
    val core = v.removeSuffix(" BUY").removeSuffix(" SELL").trim()
    // A value with any other core, such as a score, is returned in its original case and spacing.
    if (core != "SETUJU" && core != "TOLAK" && core != "MENUNGGU") return value
    return when (rowLabel.trim().lowercase()) {
        "supervisor" -> when {
            // For a row labelled "Supervisor", "setuju buy" becomes "ACC Buy" and "TOLAK" becomes
            // "Tahan".
            core == "SETUJU" && dir == "BUY" -> "ACC Buy"
            core == "SETUJU" && dir == "SELL" -> "ACC Sell"
            core == "TOLAK" -> "Tahan"
            core == "MENUNGGU" -> "Waiting"
            else -> value
        }
        "berita" -> when {
            // News agreement without a side reads "Clear". A News rejection is not listed and
            // keeps its raw value.
            core == "SETUJU" && dir == "BUY" -> "Buy"
            core == "SETUJU" && dir == "SELL" -> "Sell"
            core == "SETUJU" -> "Clear"
            core == "MENUNGGU" -> "Scanning"
            else -> value
        }
        "teknikal", "regime" -> when {
            // Technical and Regime rows share one mapping, where rejection reads "Netral".
            core == "SETUJU" && dir == "BUY" -> "Buy"
            core == "SETUJU" && dir == "SELL" -> "Sell"
            core == "TOLAK" -> "Netral"
            core == "MENUNGGU" -> "Scanning"
            else -> value
        }
        "probabilitas" -> when {
            // Probability rejection reads "Tidak Sepakat", the same as the card label for that
            // case.
            core == "SETUJU" && dir == "BUY" -> "Buy"
            core == "SETUJU" && dir == "SELL" -> "Sell"
            core == "TOLAK" -> "Tidak Sepakat"
            core == "MENUNGGU" -> "Menunggu"
            else -> value
        }
        "volatilitas" -> when (core) {
            "SETUJU" -> "Lolos"
            "TOLAK" -> "Tidak Lolos"
            "MENUNGGU" -> "Scanning"
            else -> value
        }
        "evaluator" -> "Evaluasi"
        "eksekutor" -> when {
            // Executor rows mirror the card: agreement with a side is an execution, rejection is
            // "Siaga".
            core == "SETUJU" && dir == "BUY" -> "Eksekusi Buy"
            core == "SETUJU" && dir == "SELL" -> "Eksekusi Sell"
            core == "TOLAK" -> "Siaga"
            core == "MENUNGGU" -> "Waiting"
            else -> value
        }
        else -> value
    }
}

/**
 * Builds the tile state for one strategy from the dashboard state. A base visual is chosen first,
 * then colours and label come from the AI-agent card when AI is on, or from fixed colours per
 * visual when it is off.
 */
private fun visualFor(strategy: StrategyItem, state: DashboardState): StrategyVisualState {
    val active = strategy.active
    // With a trade open, this strategy is the trade's strategy when its name matches
    // tradeStrategy, ignoring case. When tradeStrategy is blank, the strategy's own inPosition
    // flag decides.
    val isTradeStrategy =
        !state.noTrade && (
            if (state.tradeStrategy.isBlank()) strategy.inPosition
            else strategy.name.equals(state.tradeStrategy, ignoreCase = true)
        )

    // The order of checks matters. Inactive wins first. With AI off a closed market also shows as
    // disabled, while with AI on it shows as CLOSED.
    val visual = when {
        !active -> StrategyVisual.DISABLED
        state.botStopped -> StrategyVisual.STOPPED
        !state.aiEnabled && state.marketClosed -> StrategyVisual.DISABLED
        state.marketClosed -> StrategyVisual.CLOSED
        // With no trade open: a signal means READY. Conditions met but at most one missing means
        // WAITING_NEAR, so 3 of 4 is near and 2 of 4 is WAITING. With no conditions met the
        // strategy is SCANNING.
        state.noTrade -> when {
            strategy.hasSignal -> StrategyVisual.READY
            // A total of 0 with some met can never be "near", so it stays WAITING.
            strategy.met > 0 -> if (strategy.total > 0 && strategy.total - strategy.met <= 1) StrategyVisual.WAITING_NEAR else StrategyVisual.WAITING
            else -> StrategyVisual.SCANNING
        }
        // While a trade is open only Aries shows as in position; the other strategies stand by.
        strategy.name.equals("Aries", ignoreCase = true) -> StrategyVisual.IN_POSITION
        else -> StrategyVisual.STANDBY
    }

    // Fixed English label per visual; in AI mode it may be replaced for the scanning, waiting and
    // ready visuals.
    val label = when (visual) {
        StrategyVisual.STANDBY -> "Standby"
        StrategyVisual.IN_POSITION -> "In Position"
        StrategyVisual.READY -> "Ready"
        // Shows the count only when a total is known, for example "Waiting (3/4)".
        StrategyVisual.WAITING, StrategyVisual.WAITING_NEAR -> if (strategy.total > 0) "Waiting (${strategy.met}/${strategy.total})" else "Waiting"
        StrategyVisual.SCANNING -> "Scanning"
        StrategyVisual.STOPPED -> "Bot Stopped"
        StrategyVisual.CLOSED -> "Market Closed"
        StrategyVisual.DISABLED -> "Inactive / Off"
    }

    // A stopped bot always shows the gray stopped state; the AI layer does not override it.
    if (state.botStopped) {
        // This return ends the function before any AI or side colouring, so every tile, inactive
        // ones included, shows the grey stopped look.
        return StrategyVisualState(
            visual = StrategyVisual.STOPPED,
            label = "Bot stopped",
            accent = AstroColors.Muted,
            background = Color(0xFF1B1F24),
            cardBorder = AstroColors.Muted,
            nameColor = AstroColors.Muted
        )
    }

    // Pick the side from the trade banner or this strategy's own signal.
    val side = if (isTradeStrategy) state.tradeSide else strategy.signalSide
    // Any side other than "SELL", including an empty one, is treated as buy and coloured green.
    val isSell = side.equals("SELL", ignoreCase = true)
    val sideColor = if (isSell) AstroColors.Red else AstroColors.Green
    // Dark tint paired with the side color.
    val sideTop = if (isSell) Color(0xFF2A171A) else Color(0xFF17251F)

    // ── AI Agents ON: per-agent colors and labels ──
    if (state.aiEnabled) {
        // The agent card is matched by name ignoring case. A missing card leaves every field below
        // empty, so only the final fallback labels can apply.
        val card = state.aiAgents.firstOrNull { it.agent.equals(strategy.name, ignoreCase = true) }
        val status = card?.status?.trim()?.lowercase()
        // Unknown agent names fall back to muted grey for the standby and neutral looks.
        val sColor = agentColorByName[strategy.name] ?: AstroColors.Muted
        // The raw verdict is trimmed and lower-cased before the direction checks.
        val verdict = card?.verdict?.trim()?.lowercase() ?: ""
        // Direction: verdict keywords first, then the explicit direction, then the verdict mark.
        val dir = when {
            verdict == "agree_up" -> "BUY"
            verdict == "agree_down" -> "SELL"
            // The explicit direction is upper-cased; the `== true` check lets the compiler treat
            // card as non-null inside this branch.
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
        // Suppression blanks the inputs to agentRoleLabel, which then mostly falls into its
        // waiting or null branches.
        val effStatus = if (suppressed) null else status
        val effVerdict = if (suppressed) "" else verdict
        val effDir = if (suppressed) "" else dir
        val effConf = if (suppressed) "" else conf
        // Live lines are kept even for a suppressed agent, so the Regime FLAT check can still
        // fire.
        val liveLines = card?.liveLines ?: emptyList()
        // The rule label is the last fallback of the chain in the next statement.
        val ruleLabel = agentRoleLabel(role, effStatus, effVerdict, effDir, effConf, activity, strategyLabel, liveLines)
        // An operative decision wins, then the gated LLM decision, then the rule label. The same
        // chain decides the tile colours below.
        val statusLabel = operativeCardLabel(role, state.operative)
            ?: llmCardLabel(role, state.engineMode, state.llmDecision?.action, state.llmDecision?.validatorOk == true, ruleLabel)
            ?: ruleLabel

        // Standby tiles keep the agent's own colour whatever the label says. Otherwise the label's
        // tint picks green, red or yellow, and a neutral or missing tint falls back to the agent
        // colour.
        val (bgC, bgTopC, borderC) = when {
            visual == StrategyVisual.STANDBY -> Triple(sColor, sColor.copy(alpha = 0.10f), sColor)
            statusLabel?.second == AgentLabelTint.BUY -> Triple(AstroColors.Green, Color(0xFF17251F), AstroColors.Green)
            statusLabel?.second == AgentLabelTint.SELL -> Triple(AstroColors.Red, Color(0xFF2A171A), AstroColors.Red)
            statusLabel?.second == AgentLabelTint.EXECUTE -> Triple(NearReadyYellow, Color(0xFF2D2A10), NearReadyYellow)
            else -> Triple(sColor, sColor.copy(alpha = 0.10f), sColor)
        }
        // The chain's label replaces the fixed label only in the scanning, waiting and ready
        // visuals. Standby, in-position, closed and disabled tiles keep their fixed text.
        val labelOut = when (visual) {
            StrategyVisual.SCANNING, StrategyVisual.WAITING, StrategyVisual.WAITING_NEAR, StrategyVisual.READY -> statusLabel?.first ?: label
            else -> label
        }
        // nameColor is set to the accent, so in AI mode the tile title always takes the label's
        // tint.
        return StrategyVisualState(
            visual = visual,
            label = labelOut,
            accent = bgC,
            background = bgTopC,
            cardBorder = borderC,
            nameColor = bgC
        )
    }

    // ── AI Agents OFF: fixed colors per visual state ──
    return when (visual) {
        // Standby tiles are muted, since only the trading strategy is highlighted.
        StrategyVisual.STANDBY -> StrategyVisualState(visual, label, accent = AstroColors.Muted, background = Color(0xFF1B1F24), cardBorder = AstroColors.Muted)
        // Ready and in-position tiles take the side colour. The side comes from the trade when
        // this is the trade's strategy, otherwise from the strategy's own signal.
        StrategyVisual.IN_POSITION, StrategyVisual.READY -> StrategyVisualState(visual, label, accent = sideColor, background = sideTop, cardBorder = sideColor)
        // Waiting and near-ready use orange and yellow with matching dark backgrounds, the same
        // colours the grid border uses.
        StrategyVisual.WAITING -> StrategyVisualState(visual, label, accent = WaitingOrange, background = Color(0xFF2A2114), cardBorder = WaitingOrange)
        StrategyVisual.WAITING_NEAR -> StrategyVisualState(visual, label, accent = NearReadyYellow, background = Color(0xFF2D2A10), cardBorder = NearReadyYellow)
        // Every remaining visual shares the muted grey look; the tile code tells them apart only
        // by label and italics.
        StrategyVisual.SCANNING, StrategyVisual.STOPPED, StrategyVisual.CLOSED, StrategyVisual.DISABLED -> StrategyVisualState(visual, label, accent = AstroColors.Muted, background = Color(0xFF1B1F24), cardBorder = AstroColors.Muted)
    }
}

/**
 * Small outlined badge used in the grid header and the strategy detail row. The shadow comes
 * before the clip in the modifier chain so the glow is drawn outside the rounded shape instead of
 * being cut off.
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
        // Single line in the badge colour; long text is not cut with an ellipsis.
        Text(
            text = text,
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/**
 * Card for the current position. Every value comes from DashboardState, and each button only
 * forwards an action name, a confirmation text and a desired toggle value through onTradeAction.
 */
@Composable
private fun OpenPositionCard(
    state: DashboardState,
    onTradeAction: (action: String, confirmMessage: String, enabled: Boolean?) -> Unit,
    onOpenChart: () -> Unit,
) {
    // While a trade is open the border follows closePnlSign: green above zero, red below, default
    // at zero. With no trade it is always the default.
    val cardBorder = when {
        state.noTrade -> AstroColors.Border
        state.closePnlSign > 0 -> Color(0xFF2F7C5B)
        state.closePnlSign < 0 -> Color(0xFF7C343C)
        else -> AstroColors.Border
    }
    AstroCard(borderColor = cardBorder, borderWidth = 0.5.dp, contentPadding = 11.dp) {
        Column {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Posisi Terbuka",
                    color = AstroColors.TextStrong,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.weight(1f))
                if (state.noTrade) {
                    // The countdown appears only while no trade is open. For example, 125s shows
                    // "Cooldown 02:05"; values of 6,000s or more show three-digit minutes.
                    if (state.cooldownRemainingSec > 0) {
                        val mm = state.cooldownRemainingSec / 60
                        val ss = state.cooldownRemainingSec % 60
                        HeaderPill("Cooldown ${String.format(java.util.Locale.US, "%02d:%02d", mm, ss)}", AstroColors.Muted)
                        Spacer(Modifier.width(4.dp))
                    }
                    HeaderPill("No Trade", AstroColors.Muted)
                } else {
                    // Any side other than "BUY" is coloured red.
                    val sideColor = if (state.tradeSide == "BUY") AstroColors.Green else AstroColors.Red
                    HeaderPill(
                        buildString {
                            append(state.tradeSide)
                            // The pill reads "BUY - Aries" when a strategy name is known,
                            // otherwise just the side.
                            if (state.tradeStrategy.isNotBlank()) append(" - ").append(state.tradeStrategy)
                        },
                        sideColor,
                    )
                    Spacer(Modifier.width(4.dp))
                    // The candle countdown text is shown as given, with an "M5" prefix.
                    HeaderPill("M5 ${state.candleCountdown}", AstroColors.Gold)
                }
                Spacer(Modifier.width(6.dp))
                // The symbol is shown whether or not a trade is open.
                Text(state.tradeSymbol, color = AstroColors.TextStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(4.dp))
            Column {
                Text("Floating PnL:", color = AstroColors.Muted, fontSize = 10.5.sp)
                // No trade shows "-". A missing floating P/L during a trade is shown as zero.
                val pnlText = if (state.noTrade) "-" else signedMoney(state.tradePnl ?: 0.0, state.currency)
                val pnlColor = when {
                    // Muted when there is no trade or the data is stale, otherwise green for zero
                    // or above and red below.
                    state.noTrade || state.isDataStale -> AstroColors.Muted
                    (state.tradePnl ?: 0.0) >= 0.0 -> AstroColors.Green
                    else -> AstroColors.Red
                }
                // The P/L sits under its caption in its own column so it does not push the header
                // pills.
                Text(pnlText, color = pnlColor, fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp)
            }

            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Prices of zero or below show "--". Ask is red and Bid green; the weights give
                // Entry, SL and TP more width than Lot.
                TradeColumn("Ask", if (state.ask > 0) state.ask.formatPrice() else "--", AstroColors.Red, Modifier.weight(0.95f))
                TradeColumn("Bid", if (state.bid > 0) state.bid.formatPrice() else "--", AstroColors.Green, Modifier.weight(0.95f))
                // Entry and lot are already text in the state and are shown as given.
                TradeColumn("Entry", state.entry, AstroColors.TextStrong, Modifier.weight(1.0f))
                TradeColumn("Lot", state.lot, AstroColors.TextStrong, Modifier.weight(0.56f))
                // The SL bar gets 5dp of end padding so it does not touch the TP bar. Only one of
                // the two bars can be non-empty, because their fractions need opposite P/L signs.
                TradeProgressColumn("SL", state.sl, slFraction(state), AstroColors.Red, Modifier.weight(1.28f), 5.dp)
                TradeProgressColumn("TP", state.tp, tpFraction(state), AstroColors.Green, Modifier.weight(1.28f))
            }

            // guardianBadgeText returns null only for a null guardian, so once a guardian is
            // present its row always renders.
            state.guardian?.let {
                Spacer(Modifier.height(6.dp))
                GuardianRow(it, state.currency)
            }

            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Enabled only while a trade is open and no trade action is busy. The callback's
                // last argument is the desired new state, the opposite of the current one.
                TradeButton(
                    "Breakeven",
                    modifier = Modifier.weight(1f),
                    enabled = !state.noTrade && !state.tradeBusy,
                    active = state.beEnabled,
                    activeColor = BeSilver,
                    activeBrush = SilverGradient,
                    // Highlighted once the stop loss sits within 0.6 of the entry price
                    persistent = !state.noTrade && state.beEnabled && state.entryPrice > 0 && state.slPrice > 0 &&
                        abs(state.slPrice - state.entryPrice) < 0.60,
                    specialBorder = !state.noTrade,
                ) {
                    // The action name and confirmation text go to the caller; this card keeps no
                    // pending state while the request runs.
                    onTradeAction("sl-be", "Breakeven dikirim", !state.beEnabled)
                }
                // Same enabling rule as Breakeven; the glow needs trailing to be both enabled and
                // already triggered.
                TradeButton(
                    "Trailing Stop",
                    modifier = Modifier.weight(1.18f),
                    enabled = !state.noTrade && !state.tradeBusy,
                    active = state.trailingEnabled,
                    activeColor = AstroColors.Gold,
                    activeBrush = GoldGradient,
                    persistent = !state.noTrade && state.trailingEnabled && state.trailingTriggered,
                    specialBorder = !state.noTrade,
                ) {
                    // Passes the opposite of the current trailing state, like Breakeven.
                    onTradeAction("trailing", "Trailing Stop dikirim", !state.trailingEnabled)
                }
                // The chart shortcut stays clickable even with no trade open.
                Box(
                    modifier = Modifier
                        .width(37.dp)
                        .height(34.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(Color(0xFFFFFFFF))
                        .clickable { onOpenChart() },
                    contentAlignment = Alignment.Center,
                ) {
                    // An Unspecified tint keeps the icon's own colours instead of recolouring it.
                    Icon(
                        AstroIcons.CandleChart,
                        contentDescription = "Chart",
                        modifier = Modifier.size(23.dp),
                        tint = Color.Unspecified,
                    )
                }
                // Close order fills green or red by the close P/L sign during a trade; at zero or
                // with no trade it has no accent.
                TradeButton(
                    "Tutup Order",
                    modifier = Modifier.weight(1.1f),
                    enabled = !state.noTrade && !state.tradeBusy,
                    activeColor = AstroColors.Red,
                    accent = when {
                        state.noTrade -> null
                        state.closePnlSign > 0 -> AstroColors.Green
                        state.closePnlSign < 0 -> AstroColors.Red
                        else -> null
                    },
                ) {
                    // Passes null for the toggle value because closing has no on/off state.
                    onTradeAction("close", "Tutup order dikirim", null)
                }
            }
        }
    }
}

@Composable
private fun HeaderPill(text: String, accent: Color) {
    // Outlined pill used in the position header and the guardian row; the fill is the accent at
    // 10% alpha and the border at 55%.
    Box(
        modifier = Modifier
            .height(20.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(accent.copy(alpha = 0.1f))
            .border(1.dp, accent.copy(alpha = 0.55f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = accent,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

// Seberapa jauh harga berjalan dari entry menuju SL (0..1)
private fun slFraction(state: DashboardState): Float {
    // Any missing price gives an empty bar; a trade with no stop loss never shows SL progress.
    if (state.noTrade || state.entryPrice <= 0 || state.slPrice <= 0) return 0f
    if (state.closePnlSign >= 0) return 0f // P&L tidak negatif — SL belum relevan
    // The live price is the one the position would close at: bid for a buy and ask for a sell.
    val livePrice = if (state.tradeSide == "BUY") state.bid else state.ask
    if (livePrice <= 0) return 0f
    // Worked example for a BUY with entry 2000, SL 1990 and bid 1996: (2000 - 1996) / (2000 -
    // 1990) = 0.4, so the bar is 40% full.
    val progress = if (state.tradeSide == "BUY") {
        (state.entryPrice - livePrice) / (state.entryPrice - state.slPrice)
    } else {
        (livePrice - state.entryPrice) / (state.slPrice - state.entryPrice)
    }
    // Clamped so a price past the stop still shows a full bar instead of overflowing.
    return progress.toFloat().coerceIn(0f, 1f)
}

// Seberapa jauh harga berjalan dari entry menuju TP (0..1)
private fun tpFraction(state: DashboardState): Float {
    // Any missing price gives an empty bar, as for the SL fraction.
    if (state.noTrade || state.entryPrice <= 0 || state.tpPrice <= 0) return 0f
    // Only positive P/L moves the TP bar, so at most one of the SL and TP bars is filled at a
    // time.
    if (state.closePnlSign <= 0) return 0f // P&L negatif/nol
    val livePrice = if (state.tradeSide == "BUY") state.bid else state.ask
    if (livePrice <= 0) return 0f
    // Worked example for a SELL with entry 2000, TP 1980 and ask 1990: (2000 - 1990) / (2000 -
    // 1980) = 0.5, so the bar is half full.
    val progress = if (state.tradeSide == "BUY") {
        (livePrice - state.entryPrice) / (state.tpPrice - state.entryPrice)
    } else {
        (state.entryPrice - livePrice) / (state.entryPrice - state.tpPrice)
    }
    // Clamped to 0..1 so a price past the target shows a full bar.
    return progress.toFloat().coerceIn(0f, 1f)
}

/**
 * Builds a new DecimalFormat on each call and forces "." and "," as separators, so 2345.5 prints
 * "2,345.50" whatever the device locale.
 */
private fun Double.formatPrice(): String {
    val format = DecimalFormat("#,##0.00")
    val symbols = format.decimalFormatSymbols
    symbols.decimalSeparator = '.'
    symbols.groupingSeparator = ','
    format.decimalFormatSymbols = symbols
    return format.format(this)
}

@Composable
private fun TradeColumn(
    label: String,
    value: String,
    valueColor: Color,
    modifier: Modifier = Modifier
) {
    // Label over value, both on one line; the caller's weight sets the column width.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = AstroColors.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            text = value,
            color = valueColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1
        )
    }
}

// Labelled progress bar with a value line underneath.
@Composable
private fun TradeProgressColumn(
    label: String,
    primaryValue: String,
    fillFraction: Float,
    fillColor: Color,
    modifier: Modifier = Modifier,
    contentPaddingEnd: Dp = 0.dp
) {
    // The label and the bar share the top row; the value text goes underneath.
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                text = label,
                color = AstroColors.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(3.dp))
            // The bar takes the rest of the row; contentPaddingEnd keeps it off the right edge.
            val padEndPx = contentPaddingEnd
            // The 2dp inner padding is applied after the border, so the fill sits inset within the
            // dark track.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = padEndPx)
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFF0B0E12))
                    .border(0.5.dp, AstroColors.muted.copy(alpha = 0.75f), RoundedCornerShape(4.dp))
                    .padding(2.dp)
            ) {
                // No fill box is added at zero, so an empty bar is just the track.
                if (fillFraction > 0f) {
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(fillFraction.coerceIn(0f, 1f))
                            .clip(RoundedCornerShape(2.dp))
                            .background(fillColor)
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            text = primaryValue,
            color = AstroColors.textStrong,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1
        )
    }
}

// Small pulsing dot indicator.
@Composable
private fun PulseDot(color: Color, modifier: Modifier = Modifier) {
    // Phase runs from 0 to 1 every 1.3s with tween's default easing and restarts, giving one ring
    // per cycle.
    val transition = rememberInfiniteTransition(label = "pulse")
    val scale = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1300),
            repeatMode = RepeatMode.Restart
        ),
        label = "pulsePhase"
    )
    // The dot is always 13dp, whatever size the caller asks for.
    Canvas(modifier = modifier.size(13.dp)) {
        // The State object is passed, not its value, so the value is read during drawing and each
        // frame only redraws the canvas instead of recomposing.
        pulseDotDraw(color, scale, this)
    }
}

/**
 * Draws one pulse frame: a ring that grows from nothing to the full half-width while fading from
 * 50% alpha to clear, around a solid dot at 40% of the radius.
 */
private fun pulseDotDraw(color: Color, scale: androidx.compose.runtime.State<Float>, drawScope: androidx.compose.ui.graphics.drawscope.DrawScope) {
    val center = drawScope.size.width / 2f
    val radius = drawScope.size.width / 2f
    // Outer fading ring
    drawScope.drawCircle(
        color = color.copy(alpha = (1f - scale.value) * 0.5f),
        radius = radius * scale.value,
        center = androidx.compose.ui.geometry.Offset(center, center)
    )
    // Inner solid dot
    drawScope.drawCircle(
        color = color,
        radius = radius * 0.4f,
        center = androidx.compose.ui.geometry.Offset(center, center)
    )
}

// Draws two fading rings, half a cycle apart, around a solid center dot.
private fun DrawScope.drawPulseDotFrame(color: Color, state: State<Float>) {
    // t is read during drawing, so animation frames only redraw.
    val t = state.value
    // The ring radius runs from 60% to 100% of half the smaller side, and its alpha drops from
    // 0.35 to 0.
    val ringSmall = size.minDimension * 0.5f * (0.6f + t * 0.4f)
    drawCircle(color.copy(alpha = 0.35f * (1f - t)), ringSmall)
    // The second ring is half a cycle behind: at t = 0.7 it is at 0.2, so one ring is small while
    // the other is large.
    val delayed = (t + 0.5f) % 1f
    drawCircle(color.copy(alpha = 0.25f * (1f - delayed)), size.minDimension * 0.5f * (0.6f + delayed * 0.4f))
    // Solid centre at 18% of the smaller side, drawn last so the rings never cover it.
    drawCircle(color, size.minDimension * 0.18f)
}

@Composable
private fun MoonIcon(color: Color, modifier: Modifier = Modifier) {
    // Fixed 10dp icon drawn next to market-closed log lines.
    androidx.compose.foundation.Canvas(modifier.size(10.dp)) {
        val w = size.width
        val h = size.height
        // The offset oval cuts a crescent out of the full disc via even-odd filling.
        val moon = androidx.compose.ui.graphics.Path().apply {
            // The full disc fills the whole canvas.
            addOval(androidx.compose.ui.geometry.Rect(Offset(0f, 0f), androidx.compose.ui.geometry.Size(w, h)))
            // A slightly larger oval shifted right and up. Under even-odd filling, only areas
            // covered by exactly one of the two ovals are painted, which leaves a crescent on the
            // left.
            addOval(
                androidx.compose.ui.geometry.Rect(
                    Offset(w * 0.32f, -h * 0.14f),
                    androidx.compose.ui.geometry.Size(w * 1.02f, h * 1.02f),
                ),
            )
            fillType = androidx.compose.ui.graphics.PathFillType.EvenOdd
        }
        drawPath(moon, color)
    }
}

@Composable
private fun VerdictMarkIcon(
    sym: String,
    color: Color,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
) {
    // Index of the highlighted dot, moved forward by the effect below.
    val pauseStep = remember { mutableStateOf(0) }
    // Advances the highlighted dot every 350 ms while animating.
    androidx.compose.runtime.LaunchedEffect(animate) {
        // The effect restarts when `animate` changes. When it is false the loop never starts, so
        // the counter freezes.
        if (!animate) return@LaunchedEffect
        while (true) {
            kotlinx.coroutines.delay(350L)
            // Cycles 0, 1, 2, so the highlight walks across the three dots once every 1.05s.
            pauseStep.value = (pauseStep.value + 1) % 3
        }
    }
    // -1 matches no dot index, so nothing is highlighted when not animating.
    val activeBar = if (animate) pauseStep.value % 3 else -1
    androidx.compose.foundation.Canvas(modifier.size(11.dp)) {
        val w = size.width
        val h = size.height
        // Each mark has its own drawing; any symbol not listed falls through to the three-dot
        // drawing.
        when (sym) {
            "▲" -> {
                val path = androidx.compose.ui.graphics.Path().apply {
                    // Up triangle with its tip at 8% height and its base at 92%.
                    moveTo(w * 0.5f, h * 0.08f)
                    lineTo(w * 0.95f, h * 0.92f)
                    lineTo(w * 0.05f, h * 0.92f)
                    close()
                }
                drawPath(path, color)
            }
            "▼" -> {
                val path = androidx.compose.ui.graphics.Path().apply {
                    // Down triangle, the mirror of the up triangle.
                    moveTo(w * 0.05f, h * 0.08f)
                    lineTo(w * 0.95f, h * 0.08f)
                    lineTo(w * 0.5f, h * 0.92f)
                    close()
                }
                drawPath(path, color)
            }
            "▶" -> {
                val path = androidx.compose.ui.graphics.Path().apply {
                    // Right-pointing play triangle.
                    moveTo(w * 0.08f, h * 0.08f)
                    lineTo(w * 0.08f, h * 0.92f)
                    lineTo(w * 0.95f, h * 0.5f)
                    close()
                }
                drawPath(path, color)
            }
            "✕", "✓" -> {
                // Check and cross both draw the same filled dot, so only the colour from
                // agentCardMark tells them apart.
                drawCircle(color, w * 0.28f, Offset(w * 0.5f, h * 0.5f))
            }
            "❚❚" -> {
                // Two vertical bars each 20% of the width wide, running from 8% to 92% of the
                // height.
                val barW = w * 0.2f
                val left = w * 0.26f
                val right = w * 0.74f
                drawLine(color, Offset(left, h * 0.08f), Offset(left, h * 0.84f + h * 0.08f), barW)
                drawLine(color, Offset(right, h * 0.08f), Offset(right, h * 0.84f + h * 0.08f), barW)
            }
            else -> {
                // Three dots at 18%, 50% and 82% of the width; the active one is drawn cyan.
                val dot = w * 0.11f
                listOf(0.18f, 0.5f, 0.82f).forEachIndexed { idx, fx ->
                    drawCircle(
                        color = if (idx == activeBar) AstroColors.Cyan else color,
                        radius = dot,
                        center = Offset(w * fx, h * 0.5f),
                    )
                }
            }
        }
    }
}

@Composable
private fun TradeButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean = false,
    activeColor: Color = AstroColors.muted,
    /** Active-state fill (a filled button). */
    activeBrush: Brush? = null,
    /** Persistent style: soft glow, thicker border and a pulsing dot. */
    persistent: Boolean = false,
    /** A gold border accent with a faint gold tint while idle. */
    specialBorder: Boolean = false,
    /** Accent color: solid fill, colored border and a white label. */
    accent: Color? = null,
    onClick: () -> Unit,
) {
    // Shared muted colour for the disabled border.
    val mutedDim = AstroColors.muted.copy(alpha = 0.75f)
    // ── Colors (ALL states explicitly defined) ───────────────────────────
    val border = when {
        // Checks run in order, so a disabled button always shows the muted border even if it is
        // active or accented.
        !enabled -> mutedDim
        active -> activeColor.copy(alpha = 0.8f)
        accent != null -> accent.copy(alpha = 0.9f)
        specialBorder -> AstroColors.gold.copy(alpha = 0.85f)
        else -> Color(0xFF3A424D)
    }
    // Dark text is used only on a gradient fill, where a light label would lack contrast.
    val labelColor = when {
        !enabled -> AstroColors.mutedDim
        accent != null -> Color.White
        // A disabled button never reaches this branch, but a button with an accent does reach the
        // white branch before it.
        active && activeBrush != null -> Color(0xFF1A1200)
        active -> activeColor
        specialBorder -> AstroColors.gold
        else -> AstroColors.muted
    }
    // ── Shape ────────────────────────────────────────────────────────────
    val shape = RoundedCornerShape(9.dp)
    // ── Fill logic ───────────────────────────────────────────────────────
    val solidFill = enabled && active && activeBrush != null
    val fillModifier = when {
        // Active button with gradient: full solid fill
        solidFill -> Modifier.background(activeBrush!!)
        // Accent-colored button: solid fill at full alpha
        accent != null && enabled -> Modifier.background(accent)
        // Special-border button: faint gold tint
        specialBorder && enabled && !active -> Modifier.background(AstroColors.gold.copy(alpha = 0.13f))
        // Active button WITHOUT gradient: 0.16f for persistent (glow), 0.1f otherwise
        enabled && active -> Modifier.background(
            activeColor.copy(alpha = if (persistent) 0.16f else 0.10f)
        )
        // All other states: default background
        else -> Modifier.background(Color(0xFF14181E))
    }
    // ── Glow effect ──────────────────────────────────────────────────────
    val glowElevation = if (persistent) 7.dp else 0.dp
    // ── Border: thin unless persistent or an idle special-border button ──
    val borderWidth = if (!persistent && (!specialBorder || active)) 0.5.dp else 1.dp
    // The shadow comes before the clip so the glow extends outside the rounded shape. The
    // clickable ignores taps while disabled.
    Box(
        modifier = modifier
            .height(34.dp)
            // Glow: ambient shadow activates for persistent buttons
            .shadow(
                elevation = glowElevation,
                shape = shape,
                ambientColor = activeColor,
                spotColor = activeColor,
            )
            .clip(shape)
            .then(fillModifier)
            .border(borderWidth, border, shape)
            .clickable(enabled = enabled, onClick = { onClick() }),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = labelColor,
            fontSize = 12.sp,
            // Bold while active, Medium otherwise.
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
        )
        // Pulsing dot in the top-end corner while persistent.
        if (persistent) {
            // The red dot sits in the top-end corner of the button box, over the label area.
            PulseDot(
                color = Color(0xFFFF4D5E),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 3.dp, end = 3.dp),
            )
        }
    }
}

/**
 * Reduces an indicator description to the part relevant to the planned side. Blank input returns
 * the trimmed empty text.
 */
internal fun indicatorTextForSide(raw: String, side: String): String {
    val clean = raw.trim()
    if (clean.isBlank()) return clean
    // The side is upper-cased with Locale.ROOT so the comparisons below do not depend on the
    // device locale.
    val upperSide = side.uppercase(Locale.ROOT)

    // A match is used only when it has more than five groups; group 1 is the value and groups 2
    // and 5 are the buy and sell thresholds.
    val match = Regex("", RegexOption.IGNORE_CASE).find(clean)
    // A match without the value groups goes to the split below instead of throwing.
    if (match != null && match.groupValues.size > 5) {
        val val1 = match.groupValues[1]
        val buyVal2Str = match.groupValues[2]
        val val2Str = match.groupValues[5]

        // For a known side the value is compared with that side's threshold and the true relation
        // is printed. For SELL, n1 = 10 and n2 = 12 give "10 < 12"; when a number cannot be
        // parsed, the side name is shown in brackets.
        return when (upperSide) {
            "SELL" -> {
                val n1 = parseIdNumber(val1)
                val n2 = val2Str.toDoubleOrNull()
                when {
                    n1 != null && n2 != null && n1 > n2 -> "$val1 > $val2Str"
                    n1 != null && n2 != null -> "$val1 < $val2Str"
                    else -> "$val1 (SELL)"
                }
            }
            "BUY" -> {
                val n1 = parseIdNumber(val1)
                val n2 = buyVal2Str.toDoubleOrNull()
                when {
                    n1 != null && n2 != null && n1 < n2 -> "$val1 < $buyVal2Str"
                    n1 != null && n2 != null -> "$val1 > $buyVal2Str"
                    else -> "$val1 (BUY)"
                }
            }
            else -> val1
        }
    }

    // Fallback split logic
    if (upperSide == "SELL") {
        // Without a usable match, SELL keeps the text from the first "SELL". For "BUY > 2001.5 /
        // SELL < 1998.2" this gives "SELL < 1998.2".
        val idx = clean.indexOf("SELL", ignoreCase = true)
        if (idx >= 0) return clean.substring(idx).trim().trimEnd(' ')
    }
    if (upperSide == "BUY") {
        // BUY keeps the text from the first "BUY" up to " / SELL" when that comes later, so the
        // same example gives "BUY > 2001.5".
        val idx = clean.indexOf("BUY", ignoreCase = true)
        if (idx >= 0) {
            val slashIdx = clean.indexOf(" / SELL", ignoreCase = true)
            return if (slashIdx > idx) {
                clean.substring(idx, slashIdx).trim().trimEnd(' ')
            } else {
                clean.substring(idx).trim().trimEnd(' ')
            }
        }
    }

    // Otherwise the text before " (" is returned, so "RSI 55 (netral)" gives "RSI 55". When
    // nothing comes before the bracket, the whole text is kept.
    return clean.substringBefore(" (").trim().ifBlank { clean }
}

/**
 * Picks a log line's text colour from its wording; LogLine uses it for every entry, after removing
 * leading symbols from the text.
 */
fun logColor(text: String): Color {
    // The money match is computed before the checks, and only the branch near the end uses it.
    val money = SignedMoneyRegex.find(text)
    // The conditions run top to bottom and the first hit wins. A line starting with "Gagal " is
    // red even if it also mentions profit or a signed amount.
    return when {
        text.trimStart().startsWith("Gagal ", ignoreCase = true) -> AstroColors.red
        text.contains("", ignoreCase = true) ||
            text.contains("Hit TS", ignoreCase = true) ||
            text.contains("Hit BE", ignoreCase = true) -> WaitingOrange
        text.contains("Hit SL", ignoreCase = true) ||
            text.contains("loss", ignoreCase = true) -> AstroColors.red
        text.contains("Hit TP", ignoreCase = true) ||
            text.contains("profit", ignoreCase = true) -> AstroColors.green
        // A money match starting with "+" is green; any other match is red.
        money != null -> if (money.value.startsWith("+")) AstroColors.green else AstroColors.red
        else -> AstroColors.muted
    }
}

/** Teks badge penjaga posisi dari kontrak data (state "Aman"/"Berisiko"/"Terancam"/"nonaktif"). */
fun guardianBadgeText(guardian: GuardianStatus?): String? =
    guardian?.let {
        // Matching is exact and case-sensitive. Unknown or miscased states show "Menunggu data",
        // and only a null guardian gives null.
        when (it.state) {
            "Aman" -> "Aman"
            "Berisiko" -> "Berisiko"
            "Terancam" -> "Terancam"
            "nonaktif" -> "Nonaktif"
            else -> "Menunggu data"
        }
    }

/** Warna badge: emas = warn, merah = danger, abu = neutral. */
fun guardianBadgeTone(guardian: GuardianStatus?): String? =
    guardian?.let {
        // "Terancam" maps to warn (gold) and "Berisiko" to danger (red); every other state,
        // unknown ones included, is neutral.
        when (it.state) {
            "Terancam" -> "warn"
            "Berisiko" -> "danger"
            else -> "neutral"
        }
    }

/** Saat AI mati, tegaskan “tidak ada tindakan otomatis” kalau alasan kosong. */
fun guardianReason(guardian: GuardianStatus?): String? =
    guardian?.let {
        // Only the "nonaktif" state gets default text when the reason is blank. For other states a
        // blank reason becomes "", which GuardianRow then hides.
        if (it.state == "nonaktif") {
            it.reason.ifBlank { "AI mati — tidak ada tindakan otomatis. Tombol manual tetap aktif." }
        } else {
            it.reason.ifBlank { "" }
        }
    }

/** Angka jarak ke SL dan progres dalam R. null kalau data kurang. */
fun guardianNumbers(guardian: GuardianStatus?): String? =
    guardian?.let {
        // Gathers progress and SL distance in R units, leaving out whichever is null. Two values
        // are joined with " · ", and neither gives null so no line is drawn.
        buildList {
            it.progressR?.let { r -> add("Progress ${r.formatR()}R") }
            it.distSlR?.let { r -> add("Jarak SL ${r.formatR()}R") }
        }.joinToString(" · ").takeIf { s -> s.isNotBlank() }
    }

/** Baris Penjaga: badge + P/L mengambang + alasan + angka + tindakan terakhir (kalau ada). */
@Composable
private fun GuardianRow(status: GuardianStatus, currency: String) {
    // With a non-null status guardianBadgeText never returns null, so this early return does not
    // fire here.
    val badge = guardianBadgeText(status) ?: return
    val tone = guardianBadgeTone(status)
    // Tone maps to colour: warn is gold, danger is red, anything else is muted.
    val color = when (tone) {
        "warn" -> AstroColors.gold
        "danger" -> AstroColors.red
        else -> AstroColors.muted
    }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The pill reads "Penjaga Posisi: " followed by the badge text, in the tone colour.
            HeaderPill("Penjaga Posisi: $badge", color)
            Spacer(Modifier.width(6.dp))
            // Floating P/L appears only when the guardian reports it; it is green at zero or above
            // and red below.
            status.floatingUsd?.let { float ->
                Text(
                    signedMoney(float, currency),
                    color = if (float >= 0) AstroColors.green else AstroColors.red,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Whitespace-only reasons are skipped as well as empty ones.
        guardianReason(status)?.takeIf { it.isNotBlank() }?.let { reason ->
            Spacer(Modifier.height(2.dp))
            Text(
                reason,
                color = AstroColors.muted,
                fontSize = 10.5.sp,
                lineHeight = 13.sp,
            )
        }
        // The R figures line appears only when at least one of them is known.
        guardianNumbers(status)?.let { numbers ->
            Text(numbers, color = AstroColors.muted, fontSize = 10.5.sp, lineHeight = 13.sp)
        }
        // The last action is shown only when it is present and not blank.
        status.lastAction?.takeIf { it.isNotBlank() }?.let { action ->
            Text(
                "Tindakan terakhir: $action",
                color = AstroColors.muted,
                fontSize = 10.5.sp,
                lineHeight = 13.sp,
            )
        }
    }
}

// Ticker card that lists the latest log entries, newest first.
@Composable
fun LogTicker(state: DashboardState, modifier: Modifier = Modifier, fillHeight: Boolean = false, onLogClick: () -> Unit = {}) {
    // Keeps the last four events and reverses them, so with [a, b, c, d, e] the card shows e, d,
    // c, b. This puts the newest first when events are appended oldest first.
    val latest = state.tickerEvents.takeLast(4).reversed()
    // Filling the whole size is used only in the fixed layout, where the parent box has a bounded
    // height; otherwise the card takes the full width and wraps its height.
    AstroCard(
        modifier = modifier.then(if (fillHeight) Modifier.fillMaxSize() else Modifier.fillMaxWidth()),
        containerColor = Color(0xFF2B323B),
        cornerRadius = 8.dp,
        contentPadding = 0.dp
    ) {
        Column(Modifier.then(if (fillHeight) Modifier.fillMaxSize() else Modifier.fillMaxWidth()).padding(horizontal = 9.dp, vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // Only the header text opens the full log; taps on the log lines do nothing.
            Box(Modifier.clickable(onClick = onLogClick).padding(vertical = 2.dp)) {
                Text("Log Terakhir:", color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(3.dp))
            // Every entry after the first is drawn dimmed, so the newest line stands out.
            latest.forEachIndexed { index, entry ->
                LogLine(entry, index > 0)
            }
            // The placeholder appears only when there are no events at all.
            if (latest.isEmpty()) {
                Text("Belum ada log", color = AstroColors.mutedDim, fontSize = 10.sp, lineHeight = 12.sp)
            }
        }
    }
}

@Composable
private fun LogModal(
    state: DashboardState,
    onDismiss: () -> Unit,
) {
    // Transactions fall back to the ticker events when the state has no separate transaction list.
    val txLogs = state.tickerTransactions.ifEmpty { state.tickerEvents }
    // Without process lines from the state, build them from the agent cards' current activity.
    val processLinesRaw = state.tickerProcesses.ifEmpty {
        agentCardOrder.mapNotNull { agentName ->
            val card = state.aiAgents.find { it.agent.equals(agentName, ignoreCase = true) }
            val activity = card?.activity?.trim().orEmpty()
            if (activity.isBlank()) return@mapNotNull null
            // Unknown agent names keep their own name as the role.
            val roleLabel = agentRoleByName[agentName] ?: agentName
            LogEntry(
                time = "",
                text = operativeTickerLine(
                    "agent",
                    "${roleLabel.padEnd(12)}: $activity",
                    null,
                    state.operative,
                ),
                kind = "agent",
            )
        }
    }
    // The scroll state is created outside the Dialog so the rail's fractions computed here can
    // read it.
    val scrollState = rememberScrollState()
    var viewportH by remember { mutableStateOf(0) }
    var contentH by remember { mutableStateOf(0) }
    // Scroll position as 0..1; content that does not scroll gives 0.
    val scrollFrac = if (scrollState.maxValue > 0) {
        scrollState.value.toFloat() / scrollState.maxValue
    } else {
        0f
    }
    // The visible share of the content, at least 0.1 so the thumb never gets thinner than a tenth
    // of the rail. A 300px viewport over 600px of content gives 0.5.
    val visibleFrac = if (contentH > 0) {
        (viewportH.toFloat() / contentH).coerceIn(0.1f, 1f)
    } else {
        1f
    }

    // Outside taps and back both call onDismiss, the same as the modal's close button.
    Dialog(onDismissRequest = onDismiss) {
        ModalBox(title = "Log Lengkap", onClose = onDismiss) {
            val density = LocalDensity.current
            Column {
                Text("TX LOG", color = Accent2, fontFamily = Mono, fontSize = 10.sp)
                Spacer(Modifier.height(6.dp))
                // Padding comes after the border, so maxHeight inside is 180dp minus 16dp, that is
                // 164dp, which is what viewportH records.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                        .border(1.dp, Border, RoundedCornerShape(6.dp))
                        .padding(8.dp),
                ) {
                    val boxH = maxHeight
                    // The viewport height is written from an effect keyed on height and density,
                    // so state is written only when those change and not on every composition.
                    LaunchedEffect(boxH, density) {
                        viewportH = with(density) { boxH.roundToPx() }
                    }
                    // onSizeChanged on the scrolled column reports the full content height, which
                    // together with the viewport height gives the thumb size.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(scrollState)
                            .onSizeChanged { contentH = it.height },
                    ) {
                        // Each transaction is shown as "[time] text", or just the text when the
                        // time is blank.
                        txLogs.forEach { e ->
                            Text(formatLogEntry(e), color = DimColor, fontFamily = Mono, fontSize = 9.sp)
                        }
                    }
                    // The rail hides itself when everything fits, that is when visibleFrac is 1.
                    ScrollRail(scrollFrac, visibleFrac)
                }
                Spacer(Modifier.height(10.dp))
                Text("PROSES AGEN", color = Accent2, fontFamily = Mono, fontSize = 10.sp)
                Spacer(Modifier.height(6.dp))
                // The process section grows with its content up to 360dp and then scrolls inside
                // the box.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp)
                        .border(1.dp, Border, RoundedCornerShape(6.dp))
                        .padding(8.dp),
                ) {
                    // This section has its own scroll state and no rail.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                    ) {
                        Column(Modifier.fillMaxWidth()) {
                            processLinesRaw.forEach { e ->
                                AgentSplitLine(e)
                            }
                            // The placeholder appears when neither the state nor the agent cards
                            // give any process line.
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
 * An entry with time "10:05" and text "X" reads "[10:05] X".
 */
private fun formatLogEntry(e: LogEntry): String = if (e.time.isBlank()) e.text else "[${e.time}] ${e.text}"

// Process line split at the first colon: role in the accent colour, activity dimmed.
@Composable
private fun AgentSplitLine(e: LogEntry) {
    // With no colon, substringBefore returns its empty default, so no role is drawn and the
    // activity keeps the whole text. A time such as "10:05" earlier in the text would be split at
    // its colon.
    val role = e.text.substringBefore(":", "")
    Row(Modifier.fillMaxWidth()) {
        if (role.isNotEmpty()) Text("$role:", color = Accent2, fontFamily = Mono, fontSize = 9.sp)
        // The activity takes the remaining width and wraps under itself, not under the role.
        Text(e.text.substringAfter(":", e.text), modifier = Modifier.weight(1f), color = DimColor, fontFamily = Mono, fontSize = 9.sp)
    }
}

// Scroll indicator on the right edge: the thumb sits between two weighted spacers.
@Composable
private fun BoxScope.ScrollRail(scrollFrac: Float, visibleFrac: Float) {
    // Nothing is drawn when all content is visible.
    if (visibleFrac >= 1f) return
    // The thumb moves over the part of the rail it does not cover. With visibleFrac 0.5 and
    // scrollFrac 0.5: top 0.25, thumb 0.5, bottom 0.25.
    val top = (scrollFrac * (1f - visibleFrac)).coerceIn(0f, 1f)
    val bottom = (1f - visibleFrac - top).coerceIn(0f, 1f)
    // A 3dp track on the right edge of the enclosing box, as tall as the box.
    Column(Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFF2B323B))) {
        // Compose rejects weights of zero or below, so each part is kept at 0.001 or more; this
        // lets the thumb touch either end.
        Spacer(Modifier.weight(top.coerceAtLeast(0.001f)))
        Box(Modifier.weight(visibleFrac.coerceAtLeast(0.001f)).fillMaxWidth().clip(RoundedCornerShape(2.dp)).background(AstroColors.MutedDim))
        Spacer(Modifier.weight(bottom.coerceAtLeast(0.001f)))
    }
}

/**
 * The agent detail modal counts as standby whenever a trade is open.
 */
fun agentModalStandby(noTrade: Boolean) = !noTrade

/**
 * Wrapped log lines allow two lines, unwrapped ones one.
 */
fun logLineMaxLines(wrapText: Boolean) = if (wrapText) 2 else 1

/**
 * The Supervisor's LLM block needs both a modal verdict and an LLM decision. This is used when no
 * operative verdict exists.
 */
fun supervisorLlmBlockVisible(
    modalLlm: ModalLlmVerdict?,
    llmDecision: LlmDecision?,
) = modalLlm != null && llmDecision != null

@Composable
fun ActiveStrategiesCard(
    list: List<StrategyItem>,
    state: DashboardState,
    detail: JSONObject?,
    onStrategyDetail: (String) -> Unit,
    onDismiss: () -> Unit,
    lesson: VirgoLesson? = null,
) {
    // AI mode uses the agent order, AI off the strategy order; both name the same eight agents.
    val order = if (state.aiEnabled) agentCardOrder else dashboardOrder
    // Looks up each name in order; when no name matches anything the raw list is used. At most
    // eight tiles are shown, that is two rows of four.
    val items = order
        .mapNotNull { name -> list.firstOrNull { it.name.equals(name, ignoreCase = true) } }
        .ifEmpty { list }
        .take(8)
    // Each tile's state is computed once here and reused for the border summary and the tiles.
    val statesByStrategy = items.associateWith { visualFor(it, state) }
    // The selected strategy is held in a MutableState so StrategyModalContent can clear it from
    // its close button.
    val modalStrategyState = remember { mutableStateOf<StrategyItem?>(null) }
    var modalStrategy by modalStrategyState
    // The grid border is a summary of all tiles: any ready or in-position tile outranks
    // near-ready, which outranks waiting.
    val hasReady = statesByStrategy.values.any {
        it.visual == StrategyVisual.READY || it.visual == StrategyVisual.IN_POSITION
    }
    val hasNearReady = statesByStrategy.values.any { it.visual == StrategyVisual.WAITING_NEAR }
    val hasWaitingSetup = statesByStrategy.values.any {
        it.visual == StrategyVisual.WAITING || it.visual == StrategyVisual.WAITING_NEAR
    }
    // Among strong tiles, any red one turns the whole border red, even when other strong tiles are
    // green.
    val strongHasRed = statesByStrategy.values.any {
        (it.visual == StrategyVisual.READY || it.visual == StrategyVisual.IN_POSITION) &&
            it.cardBorder == AstroColors.red
    }
    // For example, one waiting-near tile and no strong tiles gives a yellow border.
    val dashboardBorder = when {
        hasReady -> if (strongHasRed) AstroColors.red else AstroColors.green
        hasNearReady -> NearReadyYellow
        hasWaitingSetup -> WaitingOrange
        else -> AstroColors.border
    }
    // A highlighted border is drawn at 65% alpha; the default border is kept as is.
    val cardBorder = if (dashboardBorder == AstroColors.border) AstroColors.border else dashboardBorder.copy(alpha = 0.65f)
    AstroCard(border = cardBorder, cornerDp = 11.dp) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Agen Trading", color = AstroColors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // The badge shows LLM when running in full mode with AI, Rule Base when running
                // with AI in another mode, and otherwise "AI OFF" in the border colour.
                if (state.botRunning && state.aiEnabled && state.engineMode == "full") {
                    StrategyReadyBadge("LLM", AgentBrightGreen, true)
                } else if (state.botRunning && state.aiEnabled) {
                    StrategyReadyBadge("Rule Base", NearReadyYellow)
                } else {
                    StrategyReadyBadge("AI OFF", dashboardBorder)
                }
            }
            Spacer(Modifier.height(7.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                // Tiles are laid out four per row; the spacers at the end of each row keep every
                // tile the same width.
                items.chunked(4).forEach { rowItems ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        rowItems.forEach { item ->
                            val visualState = statesByStrategy.getValue(item)
                            val role = agentRoleByName[item.name] ?: item.name
                            // A stopped bot overrides every status text with "Bot stopped".
                            val status = if (state.botStopped) "Bot stopped" else visualState.label
                            // The agent card is only looked up in AI mode; with AI off no raw mark
                            // is used.
                            val agentCard = if (state.aiEnabled) {
                                state.aiAgents.firstOrNull { it.agent.equals(item.name, ignoreCase = true) }
                            } else null
                            val isEvaluator = agentCard?.role.equals("Evaluator", ignoreCase = true)
                            // As in visualFor, an unconfirmed agent other than the Evaluator has
                            // its raw mark dropped. A missing card also gives an empty mark.
                            val rawMark = if (agentCard == null || agentCard.confirmed || isEvaluator) {
                                agentCard?.verdictMark.orEmpty()
                            } else ""
                            // Trade-open state comes from noTrade, so every corner mark turns into
                            // muted dots while a position exists.
                            val markInfo = agentCardMark(
                                label = visualState.label,
                                rawMark = rawMark,
                                inPosition = !state.noTrade,
                                role = role,
                            )
                            // With AI off, no corner mark is drawn and the colour is muted,
                            // whatever agentCardMark returned.
                            val cornerMark = if (state.aiEnabled) markInfo.first else ""
                            // With AI off the mark colour is muted and no mark is drawn.
                            val markColor = if (state.aiEnabled) markInfo.second else AstroColors.muted
                            // Fixed 44dp tile. A tap stores the item for the modal and asks the
                            // caller for detail by the strategy's backend key.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(44.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(visualState.background)
                                    .border(1.dp, visualState.cardBorder.copy(alpha = 0.65f), RoundedCornerShape(6.dp))
                                    .clickable { modalStrategy = item; onStrategyDetail(item.backendKey) },
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // The band is drawn behind the text in the tile border colour.
                                Canvas(Modifier.matchParentSize()) {
                                    val inset = 6.dp.toPx()
                                    val width = size.width - inset
                                    // On a tile narrower than two insets there is no room for the
                                    // band, so nothing is drawn.
                                    if (width <= inset) return@Canvas
                                    val bandEdgeDepth = 1.dp.toPx()
                                    val bandMidDepth = 5.dp.toPx()
                                    val bandSliceCount = 40
                                    val fadeRatio = 0.16f
                                    // This fills a band hanging from the top edge. It is 1dp deep
                                    // (bandEdgeDepth) at both ends and 5dp (bandMidDepth) along the
                                    // middle, and the change is eased with a sine curve over the
                                    // first and last 16% of the span.
                                    val path = Path().apply {
                                        moveTo(inset, 0f)
                                        // 41 points from one end to the other. At progress 0.08
                                        // the taper is sin(0.5 · π/2), about 0.707, so the band is
                                        // about 1 + 4 · 0.707 ≈ 3.8dp deep there.
                                        for (i in 0..bandSliceCount) {
                                            val progress = i / bandSliceCount.toFloat()
                                            val x = inset + (width - inset) * progress
                                            val taper = when {
                                                progress < fadeRatio -> sin((progress / fadeRatio) * (PI / 2f)).toFloat()
                                                progress > (1f - fadeRatio) -> sin(((1f - progress) / fadeRatio) * (PI / 2f)).toFloat()
                                                else -> 1f
                                            }
                                            lineTo(x, bandEdgeDepth + (bandMidDepth - bandEdgeDepth) * taper)
                                        }
                                        // Returns along the top edge so the closed path fills the
                                        // band between the top and the curve.
                                        lineTo(width, 0f)
                                        close()
                                    }
                                    drawPath(path, visualState.cardBorder)
                                }
                                if (cornerMark.isNotBlank()) {
                                    // Triangle and pause marks get 7dp top padding, dot marks 3dp.
                                    val markTopPadding = when (cornerMark) {
                                        "▲", "▶", "▼", "❚❚" -> 7.dp
                                        else -> 3.dp
                                    }
                                    // Dots cycle only while the bot is running.
                                    VerdictMarkIcon(
                                        cornerMark,
                                        markColor,
                                        Modifier.align(Alignment.TopEnd).padding(top = markTopPadding, end = 4.dp),
                                        state.botRunning,
                                    )
                                }
                                Column(
                                    modifier = Modifier.fillMaxSize().padding(start = 6.dp, top = 6.dp, end = 3.dp, bottom = 4.dp),
                                    verticalArrangement = Arrangement.Center,
                                ) {
                                    // 12dp of end padding keeps the role text clear of a corner
                                    // mark.
                                    Row(
                                        modifier = Modifier.fillMaxWidth().then(if (cornerMark.isNotBlank()) Modifier.padding(end = 12.dp) else Modifier),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // In AI mode nameColor is always set, so the fallback to
                                        // white or the accent only applies with AI off.
                                        val titleColor = visualState.nameColor
                                            ?: if (visualState.visual == StrategyVisual.READY || visualState.visual == StrategyVisual.IN_POSITION) Color.White else visualState.accent
                                        Text(
                                            role,
                                            modifier = Modifier.weight(1f),
                                            color = titleColor,
                                            fontSize = 9.5.sp,
                                            fontWeight = FontWeight.Bold,
                                            lineHeight = 13.sp,
                                            maxLines = 1,
                                        )
                                        // Only READY tiles show an arrow after the name: ▼ in red
                                        // for a SELL signal, ▲ in green for any other side.
                                        if (visualState.visual == StrategyVisual.READY) {
                                            Text(
                                                text = if (item.signalSide == "SELL") "▼" else "▲",
                                                color = if (item.signalSide == "SELL") AstroColors.red else AstroColors.green,
                                                fontSize = 10.sp,
                                                fontWeight = FontWeight.Bold,
                                                lineHeight = 10.sp,
                                            )
                                        }
                                    }
                                    // Status text is muted when the bot is stopped, white in AI
                                    // mode, and otherwise follows the title colour rule.
                                    val statusColor = when {
                                        state.botStopped -> AstroColors.muted
                                        state.aiEnabled -> Color.White
                                        else -> visualState.nameColor ?: if (visualState.visual == StrategyVisual.READY || visualState.visual == StrategyVisual.IN_POSITION) Color.White else visualState.accent
                                    }
                                    // Closed-market status is always italic; scanning and stopped
                                    // are italic only with AI off.
                                    val italic = visualState.visual == StrategyVisual.CLOSED ||
                                        (!state.aiEnabled && (visualState.visual == StrategyVisual.SCANNING || visualState.visual == StrategyVisual.STOPPED))
                                    Text(
                                        text = status,
                                        color = statusColor,
                                        fontSize = 8.5.sp,
                                        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
                                        fontWeight = FontWeight.Normal,
                                        lineHeight = 13.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                        repeat(4 - rowItems.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }

    // The modal shows while a strategy is selected and recomputes its visual state from the
    // current dashboard state.
    modalStrategy?.let { selected ->
        val visualState = visualFor(selected, state)
        // Detail hanya dipakai kalau name-nya kosong atau sama dengan backendKey strategi yang dipilih.
        val safeDetail = detail?.let {
            // optString returns an empty string for a missing name, which counts as a detail with
            // no name.
            val returnedName = it.optString("name")
            if (returnedName.isBlank()) {
                it
            } else {
                // A detail named after another strategy's key is dropped, so the modal falls back
                // to the StrategyItem's own values.
                if (it.optString("name") == selected.backendKey) {
                    it
                } else {
                    null
                }
            }
        }
        // When the server detail has indicators they replace the item's list for counts, names and
        // rows.
        val indicatorsDyn = safeDetail?.optJSONArray("indicators")
        val totalIndicators = indicatorsDyn?.length() ?: selected.indicators.size
        // Only JSON objects with ok true count as ready; other entries still count toward the
        // total.
        val readyIndicators = if (indicatorsDyn != null) {
            (0 until indicatorsDyn.length()).count { indicatorsDyn.optJSONObject(it)?.optBoolean("ok") == true }
        } else selected.indicators.count { it.ok }
        val direction = safeDetail?.optJSONObject("direction")
        // Allowed sides are upper-cased and blanks dropped. An empty result falls back to the
        // item's own allowed sides.
        val allowedArr = direction?.optJSONArray("allowed_sides")
        val allowed = if (allowedArr != null) {
            (0 until allowedArr.length()).map { allowedArr.optString(it, "").uppercase() }
        } else emptyList()
        val dynamicAllowed = allowed.filter { it.isNotBlank() }
        val effectiveAllowed = dynamicAllowed.ifEmpty { selected.allowedSides }
        // optDouble gives NaN for a missing or unreadable value, which is turned into a fallback
        // to the item's own number.
        val dynamicBuy = direction?.optDouble("buy_trigger")?.takeIf { !it.isNaN() } ?: selected.buyTrigger
        val dynamicSell = direction?.optDouble("sell_trigger")?.takeIf { !it.isNaN() } ?: selected.sellTrigger
        val dynamicEma = direction?.optDouble("ema")?.takeIf { !it.isNaN() } ?: selected.ema
        // Active side order: the open trade's side when this strategy holds it, then the
        // strategy's own signal side, then the server's active_side, then the only allowed side,
        // else empty.
        val effectiveActiveSide = (direction?.optString("active_side") ?: "").uppercase().let {
            if (state.noTrade.not() && selected.name.equals(state.tradeStrategy, ignoreCase = true)) {
                // Untuk strategi yang sedang open order, side diambil dari trade_side backend.
                state.tradeSide.uppercase()
            } else if (selected.hasSignal && selected.signalSide.isNotBlank()) {
                selected.signalSide.uppercase()
            } else if (it.isNotBlank()) it else if (effectiveAllowed.size == 1) effectiveAllowed.first() else ""
        }
        val config = safeDetail?.optJSONObject("config")
        val indicatorCount = indicatorsDyn?.length() ?: selected.indicators.size
        // Names of failing indicators, at most three non-blank ones, for the waiting text.
        val displayIndicatorNames = buildList {
            val arr = indicatorsDyn
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    if (!item.optBoolean("ok", false)) add(item.optString("name", ""))
                }
            } else {
                selected.indicators.filterNot { it.ok }.forEach { add(it.name) }
            }
        }.filter { it.isNotBlank() }.take(3)
        // For example, 4 of 4 ready gives "Signal siap (4/4)", and 2 of 4 with RSI and EMA failing
        // gives "Menunggu RSI + EMA (2/4)". With neither, the tile label or a loading text is
        // shown.
        val statusText = when {
            totalIndicators > 0 && readyIndicators >= totalIndicators -> "Signal siap (${readyIndicators}/${totalIndicators})"
            displayIndicatorNames.isNotEmpty() -> "Menunggu ${displayIndicatorNames.joinToString(" + ")} (${readyIndicators}/${totalIndicators})"
            safeDetail != null -> visualState.label
            else -> "Memuat detail..."
        }
        // One allowed side is a one-way bias, none means the direction is still awaited, two or
        // more mean both sides.
        val bias = when {
            effectiveAllowed.size == 1 && effectiveAllowed.first() == "BUY" -> "LONG ONLY"
            effectiveAllowed.size == 1 && effectiveAllowed.first() == "SELL" -> "SHORT ONLY"
            effectiveAllowed.isEmpty() -> "MENUNGGU ARAH"
            else -> "DUAL SIDE"
        }
        // Triggers print with two decimals using Locale.US, or "-" when unknown.
        val buyTriggerText = dynamicBuy?.let { String.format(Locale.US, "%.2f", it) } ?: "-"
        val sellTriggerText = dynamicSell?.let { String.format(Locale.US, "%.2f", it) } ?: "-"
        // Closing the dialog clears the local selection and notifies the caller. The modal's
        // close button does the same.
        Dialog(onDismissRequest = { modalStrategy = null; onDismiss() }) {
            // Arguments are positional. readyIndicators and totalIndicators become the modal's met
            // and total counts.
            StrategyModalContent(
                selected, onDismiss, modalStrategyState, state, visualState, statusText, safeDetail, lesson,
                effectiveAllowed, dynamicBuy, dynamicSell, indicatorsDyn, indicatorCount, bias,
                effectiveActiveSide, buyTriggerText, sellTriggerText, dynamicEma, readyIndicators, totalIndicators,
            )
        }
    }
}

// The other strategy detail body (rows in a Surface); ActiveStrategiesCard shows StrategyModalContent.
@Composable
private fun StrategyDetailRows(
    state: DashboardState,
    selected: StrategyItem,
    visualState: StrategyVisualState,
    lesson: VirgoLesson?,
    bias: String,
    effectiveActiveSide: String,
    effectiveAllowed: List<String>,
    buyTriggerText: String,
    sellTriggerText: String,
    dynamicEma: Double?,
    readyIndicators: Int,
    indicatorCount: Int,
    totalIndicators: Int,
    statusText: String,
    onClose: () -> Unit,
) {
    // Builds the same strategy facts as rows in a rounded Surface; the close cross sits in the top
    // row.
    Surface(color = AstroColors.card, shape = RoundedCornerShape(16.dp), border = BorderStroke(1.dp, AstroColors.border)) {
        Column(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The whole top row closes the detail, not just the cross.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onClose() },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.width(24.dp))
                Spacer(Modifier.weight(1f))
                // The cross is brighter when the strategy has a signal, is in position or shows
                // the market closed.
                val closeColor = if (selected.hasSignal || visualState.visual == StrategyVisual.IN_POSITION || visualState.visual == StrategyVisual.CLOSED) AstroColors.text else AstroColors.muted
                Text("×", color = closeColor, fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp, modifier = Modifier.size(24.dp).wrapContentSize(Alignment.CenterEnd))
            }
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState()).padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Name on the left and the tile's label badge on the right; the badge glows when
                // the strategy has a signal.
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text(selected.name, modifier = Modifier.weight(1f), color = AstroColors.text, fontSize = 17.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp)
                    StrategyReadyBadge(visualState.label, visualState.accent, selected.hasSignal)
                }
                // The item's own description is shown here; server text is not used in this view.
                Text(selected.description, color = AstroColors.muted, fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Bold)
                // Counts come from the item, not from the server indicators.
                Text("Syarat aktif: ${selected.met}/${selected.total}", color = AstroColors.badge, fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Bold)
                // Dual side is badge-coloured, awaiting direction is muted, and a one-way bias is
                // red or green by strategySideColor.
                ActiveStrategyRow("Arah modal", bias, if (bias == "DUAL SIDE") AstroColors.badge else if (bias == "MENUNGGU ARAH") AstroColors.muted else strategySideColor(effectiveActiveSide, effectiveAllowed))
                // Chart mode and symbol come from the dashboard state, not from the strategy.
                ActiveStrategyRow("TF / Pair", "${state.chartMode} / ${state.tradeSymbol.uppercase()}", AstroColors.textStrong)
                ActiveStrategyRow("Buy trigger", buyTriggerText, AstroColors.green)
                ActiveStrategyRow("Sell trigger", sellTriggerText, AstroColors.red)
                ActiveStrategyRow("EMA realtime", String.format(Locale.US, "%.2f", dynamicEma), AstroColors.textStrong)
                // The ready count is capped at the indicator count, so the row never shows more
                // ready than exist; it turns green only when everything is ready.
                ActiveStrategyRow("Indikator ready", "${readyIndicators.coerceAtMost(indicatorCount)}/$indicatorCount", if (readyIndicators >= totalIndicators && totalIndicators > 0) AstroColors.green else AstroColors.muted)
                ActiveStrategyRow("Status", statusText, visualState.accent)
                // The lesson block (the Evaluator's top lesson) appears only on Virgo's strategy.
                if (lesson != null && selected.name.equals("Virgo", ignoreCase = true)) {
                    // The lesson severity is shown as its status.
                    val quality = lesson.severity
                    Spacer(Modifier.height(2.dp))
                    Text("Hasil Studi Urgan Tadi Malam", color = AstroColors.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    ActiveStrategyRow("Signal urgan", lesson.title, AstroColors.text)
                    ActiveStrategyRow("Status", quality, AstroColors.gold)
                    ActiveStrategyRow("Hasil study", evidenceLineText(lesson.evidenceN, lesson.medianRImpact, lesson.avgRImpact), AstroColors.gold)
                    ActiveStrategyRow("Lesson", lesson.detail, AstroColors.text)
                }
            }
        }
    }
}

@Composable
private fun ActiveStrategyRow(label: String, value: String, color: Color) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = AstroColors.muted, fontSize = 12.sp)
        Spacer(Modifier.width(8.dp))
        Text(value, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
    }
}

// One-way bias colour: the single allowed side, else the active side.
private fun strategySideColor(side: String, allowed: List<String>): Color =
    if ((allowed.singleOrNull() ?: side) == "SELL") AstroColors.red else AstroColors.green

// Strategy detail modal content.
@Composable
private fun StrategyModalContent(
    item: StrategyItem,
    onCloseStrategyDetail: () -> Unit,
    selected: MutableState<StrategyItem?>,
    state: DashboardState,
    visual: StrategyVisualState,
    statusDetail: String,
    detail: JSONObject?,
    virgoTopLesson: VirgoLesson?,
    sides: List<String>,
    dBuy: Double?,
    dSell: Double?,
    detailIndicators: JSONArray?,
    indicatorCount: Int,
    directionLabel: String,
    plannedSide: String,
    buyText: String,
    sellText: String,
    dEma: Double?,
    dMet: Int,
    dTotal: Int,
) {
    // The modal title is the role name, or the strategy name when it has no role.
    val displayName = agentRoleByName[item.name] ?: item.name
    // The close lambda is remembered per callback. It clears the shared selection, which removes
    // the dialog in ActiveStrategiesCard, and then notifies the caller.
    ModalBox(
        title = displayName,
        onClose = remember(onCloseStrategyDetail) {
            {
                selected.value = null
                onCloseStrategyDetail()
            }
        },
    ) {
        // All computed values are passed on unchanged; this wrapper adds only the modal frame and
        // the close behaviour.
        StrategyDetailContent(
            state, visual, statusDetail, item, detail, virgoTopLesson, sides,
            dBuy, dSell, detailIndicators, indicatorCount, directionLabel,
            plannedSide, buyText, sellText, dEma, dMet, dTotal,
        )
    }
}

@Composable
private fun StrategyDetailContent(
    state: DashboardState,
    visual: StrategyVisualState,
    statusDetail: String,
    item: StrategyItem,
    detail: JSONObject?,
    virgoTopLesson: VirgoLesson?,
    sides: List<String>,
    dBuy: Double?,
    dSell: Double?,
    detailIndicators: JSONArray?,
    indicatorCount: Int,
    directionLabel: String,
    plannedSide: String,
    buyText: String,
    sellText: String,
    dEma: Double?,
    dMet: Int,
    dTotal: Int,
) {
                            // Scrolling body of the strategy modal: an optional live agent block,
                            // then status, description, lesson, expected direction and indicator
                            // checks.
                            Column(
                                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 16.dp),
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                // Live AI agent monitor block for this strategy.
                                val expCard = if (state.aiEnabled) state.aiAgents.firstOrNull { it.agent.equals(item.name, true) } else null
                                // The agent block appears only in AI mode and only when the card
                                // has live lines or monitor rows.
                                if (expCard != null && (expCard.liveLines.isNotEmpty() || expCard.monitorData.isNotEmpty())) {
                                    // Standby is true whenever a trade is open, which also stops
                                    // both modal verdict functions from producing a verdict.
                                    val evalStandby = agentModalStandby(state.noTrade)
                                    // An unconfirmed non-Evaluator agent is still waiting for its verdict.
                                    val unconfirmed = !expCard.confirmed && !expCard.role.equals("Evaluator", true)
                                    // An explicit verdict label wins. Otherwise agreement words
                                    // map to SETUJU, "reject" to TOLAK, and anything else to
                                    // MENUNGGU.
                                    val expVerdict = expCard.verdictLabel.ifBlank {
                                        when (expCard.verdict) {
                                            "agree", "agree_up", "agree_down" -> "SETUJU"
                                            "reject" -> "TOLAK"
                                            else -> "MENUNGGU"
                                        }
                                    }
                                    // Same direction order as visualFor; unconfirmed agents get no
                                    // direction.
                                    val arah = if (!unconfirmed) {
                                        when {
                                            expCard.verdict.trim().lowercase(Locale.ROOT) == "agree_up" -> "BUY"
                                            expCard.verdict.trim().lowercase(Locale.ROOT) == "agree_down" -> "SELL"
                                            expCard.direction.isNotBlank() -> expCard.direction.uppercase(Locale.ROOT)
                                            expCard.verdictMark == "▲" -> "BUY"
                                            expCard.verdictMark == "▼" -> "SELL"
                                            else -> ""
                                        }
                                    } else ""
                                    val role = expCard.role
                                    // Unconfirmed agents pass a null verdict and empty raw verdict
                                    // and confidence, so agentRoleLabel returns its waiting label
                                    // or null.
                                    val ruleLabel = agentRoleLabel(
                                        role = role,
                                        verdict = if (unconfirmed) null else expCard.status,
                                        rawVerdict = if (unconfirmed) "" else expCard.verdict,
                                        dir = arah,
                                        conf = if (unconfirmed) "" else expCard.confidence,
                                        activity = expCard.activity,
                                        strategyLabel = expCard.strategyLabel,
                                        liveLines = expCard.liveLines,
                                    )
                                    // For example, SETUJU with direction BUY and confidence 72%
                                    // gives "SETUJU BUY (72%)". It serves as the verdict fallback
                                    // text.
                                    val agentSnapshot = expVerdict + (if (expCard.direction.isNotBlank()) " " + expCard.direction else "") + (if (expCard.confidence.isNotBlank()) " (" + expCard.confidence + ")" else "")
                                    // Monitor rows are found by exact label; a missing row gives
                                    // an empty string.
                                    val cardVonis = expCard.monitorData.firstOrNull { it.label == "Vonis" }?.value.orEmpty()
                                    val cardSkor = expCard.monitorData.firstOrNull { it.label == "Skor" }?.value.orEmpty()
                                    val cardStrategi = expCard.monitorData.firstOrNull { it.label == "Strategi" }?.value.orEmpty()
                                    val llmDecision = state.llmDecision
                                    // The operative verdict is tried first, as on the tile.
                                    val opVerdict = operativeModalVerdict(
                                        role = role,
                                        operative = state.operative,
                                        ruleLabel = ruleLabel,
                                        ruleFallbackText = agentSnapshot,
                                        monitorVonis = cardVonis,
                                        monitorSkor = cardSkor,
                                        monitorStrategi = cardStrategi,
                                        standby = evalStandby,
                                        unconfirmed = unconfirmed,
                                    )
                                    // Without an operative verdict the gated LLM verdict is used;
                                    // both are null in standby or for unconfirmed agents.
                                    val modalVerdict = opVerdict ?: llmModalVerdict(
                                        role = role,
                                        engineMode = state.engineMode,
                                        llmAction = llmDecision?.action,
                                        llmValidatorOk = llmDecision?.validatorOk == true,
                                        ruleLabel = ruleLabel,
                                        ruleFallbackText = agentSnapshot,
                                        monitorVonis = cardVonis,
                                        monitorSkor = cardSkor,
                                        monitorStrategi = cardStrategi,
                                        standby = evalStandby,
                                        unconfirmed = unconfirmed,
                                    )
                                    // Standby and waiting win over any label; otherwise the rule
                                    // label, or the snapshot text when there is none.
                                    val verdictHeader = if (evalStandby) "Standby"
                                        else if (unconfirmed) "Menunggu"
                                        else ruleLabel?.first ?: (expVerdict + (if (expCard.direction.isNotBlank()) " " + expCard.direction else "") + (if (expCard.confidence.isNotBlank()) " (" + expCard.confidence + ")" else ""))
                                    // The rule label's tint picks the colour; only with no rule
                                    // label does the raw verdict word decide.
                                    val verdictColor = when {
                                        evalStandby || unconfirmed -> AstroColors.muted
                                        ruleLabel?.second == AgentLabelTint.BUY -> Color(0xFF3DDC97)
                                        ruleLabel?.second == AgentLabelTint.SELL -> Color(0xFFFF5C69)
                                        ruleLabel?.second == AgentLabelTint.EXECUTE -> Color(0xFFFACC15)
                                        ruleLabel?.second == AgentLabelTint.NEUTRAL -> AstroColors.muted
                                        else -> agentVerdictColor(expVerdict)
                                    }
                                    // When a modal verdict exists, its main line replaces the
                                    // prefix-plus-header line, and verdictHeader and verdictColor are not used.
                                    if (modalVerdict != null) {
                                        // The four tints map to the same green, red, yellow and
                                        // muted colours as the fallback header.
                                        val vTint = when (modalVerdict.mainTint) {
                                            AgentLabelTint.BUY -> Color(0xFF3DDC97)
                                            AgentLabelTint.SELL -> Color(0xFFFF5C69)
                                            AgentLabelTint.EXECUTE -> Color(0xFFFACC15)
                                            AgentLabelTint.NEUTRAL -> AstroColors.muted
                                        }
                                        Text(modalVerdict.mainLine, color = vTint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                        // The sensor line appears only when it has text.
                                        if (modalVerdict.sensorLine.isNotBlank()) Text(modalVerdict.sensorLine, color = AstroColors.muted, fontSize = 11.sp)
                                    } else {
                                        Text(modalVerdictPrefix(expCard.role) + verdictHeader, color = verdictColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    }
                                    // The last evaluation time is shown on the broker clock and as
                                    // relative time; an empty relative part is left out.
                                    val tsClock = brokerClock(expCard.lastEvalAt, state.brokerUtcOffsetMin)
                                    val tsRel = agentAgo(expCard.lastEvalAt)
                                    Text("Terakhir dicek $tsClock (waktu server)" + (if (tsRel.isBlank()) "" else " · $tsRel") + " · ${state.aiTicksEvaluated} tick · ${state.aiSignalsEvaluated} sinyal dinilai", color = AstroColors.muted, fontSize = 11.sp)
                                    expCard.liveLines.forEach { raw ->
                                        val ln = normalizeRegimeGateLine(raw)
                                        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0x143B82F6)).border(1.dp, Color(0x8060A5FA), RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 5.dp), contentAlignment = Alignment.TopStart) {
                                            Text(ln, color = AstroColors.text, fontSize = 12.sp, lineHeight = 15.sp)
                                        }
                                    }
                                    // The modal verdict can rename the monitor header; otherwise
                                    // it reads "Data nyata terakhir".
                                    if (expCard.monitorData.isNotEmpty()) {
                                        Text(modalVerdict?.monitorHeader ?: "Data nyata terakhir", color = Color(0xFF60A5FA), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                                        expCard.monitorData.forEach { m ->
                                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                                // The "Vonis" row takes its label from the modal
                                                // verdict, or from modalVonisRowLabel when there is
                                                // none.
                                                val rowLabel = if (m.label == "Vonis") modalVerdict?.vonisRowLabel ?: modalVonisRowLabel(expCard.role, modalVerdict != null) else m.label
                                                Text(rowLabel, color = AstroColors.muted, fontSize = 11.sp)
                                                // Values go through monitorRowValue with the row's
                                                // own label, so only rows named after a role get
                                                // role wording.
                                                Text(monitorRowValue(m.label, m.value), color = Color(0xFFFBBF24), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                            }
                                        }
                                    }
                                    // The current bar is the last evaluation time, or the
                                    // operative decision's bar time when that is blank.
                                    Text(
                                        llmNoteHeader(expCard.llmNoteBarTs, expCard.llmNoteAt, expCard.lastEvalAt.ifBlank { state.operative?.barTs ?: "" }, state.brokerUtcOffsetMin),
                                        color = Color(0xFF60A5FA), fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
                                    )
                                    if (expCard.llmNote.isNotBlank()) {
                                        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0x143B82F6)).border(1.dp, Color(0x8060A5FA), RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 5.dp), contentAlignment = Alignment.TopStart) {
                                            Text(expCard.llmNote, color = AstroColors.text, fontSize = 12.sp, lineHeight = 15.sp)
                                        }
                                    } else {
                                        Text("Belum ada penilaian LLM.", color = AstroColors.muted, fontSize = 11.sp)
                                    }
                                    val cardLlmShow = state.llmDecision
                                    // When an operative verdict was used, the block also needs
                                    // matching LLM timestamps; otherwise a modal verdict and an
                                    // LLM decision are enough.
                                    val llmBlock = if (opVerdict != null) operativeLlmDetailVisible(state.operative, cardLlmShow)
                                        else supervisorLlmBlockVisible(modalVerdict, cardLlmShow)
                                    // The LLM decision block appears only on the Supervisor's
                                    // modal.
                                    if (expCard.role.equals("Supervisor", true) && llmBlock) {
                                        // Both visibility checks return true only when the LLM
                                        // decision is non-null, so the non-null assertion holds
                                        // here.
                                        val decision = cardLlmShow!!
                                        Spacer(Modifier.height(6.dp))
                                        Text("Keputusan LLM", color = Color(0xFF60A5FA), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                                        Text(decision.action + " · " + decision.confidence + "% · " + (decision.strategy.ifBlank { "-" }), color = AstroColors.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                        if (decision.reason.isNotBlank()) Text(decision.reason, color = AstroColors.muted, fontSize = 11.sp, lineHeight = 14.sp)
                                        // SL, TP and lot print with two decimals, or "-" when
                                        // missing.
                                        val llmSl = decision.sl?.let { String.format(Locale.US, "%.2f", it) } ?: "-"
                                        val llmTp = decision.tp?.let { String.format(Locale.US, "%.2f", it) } ?: "-"
                                        val llmLot = decision.lot?.let { String.format(Locale.US, "%.2f", it) } ?: "-"
                                        Text("SL $llmSl · TP $llmTp · lot $llmLot", color = AstroColors.muted, fontSize = 11.sp)
                                    }
                                }
                                // The tile label is always shown, white for ready or in-position
                                // and in the accent colour otherwise.
                                Text(visual.label, color = if (visual.visual == StrategyVisual.READY || visual.visual == StrategyVisual.IN_POSITION) Color.White else visual.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                Text(statusDetail, color = AstroColors.muted, fontSize = 11.sp)
                                // The stage comes from the server detail, then the item, then "-";
                                // optString gives an empty string when the key is missing.
                                Text("${agentRoleByName[item.name] ?: item.name} · XAUUSD · ${(detail?.optString("stage") ?: "").ifBlank { item.stage.ifBlank { "-" } }}", color = AstroColors.mutedDim, fontSize = 10.sp)
                                // Use server description if present.
                                val detailDesc = detail?.optString("description") ?: ""
                                Text(detailDesc.ifBlank { item.description }, color = AstroColors.muted, fontSize = 11.sp, lineHeight = 14.sp)
                                // The lesson summary appears only on Virgo's strategy when a
                                // lesson exists.
                                if (item.name.equals("Virgo", true) && virgoTopLesson != null) {
                                    Spacer(Modifier.height(6.dp))
                                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0x14EC4899)).border(1.dp, Color(0x80EC4899), RoundedCornerShape(6.dp)).padding(8.dp), contentAlignment = Alignment.TopStart) {
                                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                            Text("Pelajaran teratas Evaluator", color = Color(0xFFEC4899), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                                            Text(virgoTopLesson.title.ifBlank { "Pelajaran Evaluator" }, color = AstroColors.text, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp)
                                            // The average impact part is added only when the
                                            // lesson has one.
                                            val impact = virgoTopLesson.avgRImpact?.let { " · dampak rata-rata " + it.formatR() + "/trade" } ?: ""
                                            Text("${virgoTopLesson.evidenceN} kejadian" + impact + " — lihat selengkapnya di menu Evaluasi.", color = AstroColors.muted, fontSize = 11.sp, lineHeight = 14.sp)
                                        }
                                    }
                                }
                                // A loading note is shown when no matching detail is available.
                                if (detail == null) Text("Memuat detail dari server...", color = AstroColors.mutedDim, fontSize = 10.sp)

                                // Expectation box
                                if (sides.isNotEmpty() || dBuy != null || dSell != null) {
                                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0x263B82F6)).border(1.dp, Color(0x8060A5FA), RoundedCornerShape(6.dp)).padding(8.dp), contentAlignment = Alignment.TopStart) {
                                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                            Text("ARAH YANG DITUNGGU: $directionLabel", color = Color(0xFF93C5FD), fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                                            // A side's row is shown when it is the planned side, or when no side is
                                            // planned and the side is allowed (or no sides are listed).
                                            val showBuy = plannedSide == "BUY" || (plannedSide.isBlank() && (sides.isEmpty() || sides.contains("BUY")))
                                            val showSell = plannedSide == "SELL" || (plannedSide.isBlank() && (sides.isEmpty() || sides.contains("SELL")))
                                            // For example, a planned BUY with buy trigger
                                            // "2001.50" shows only "BUY: close > 2001.50".
                                            if (showBuy) Text("BUY: close > $buyText", color = AstroColors.text, fontSize = 10.5.sp)
                                            if (showSell) Text("SELL: close < $sellText", color = AstroColors.text, fontSize = 10.5.sp)
                                            val emaTxt = if (dEma != null) String.format(Locale.US, "%.2f", dEma) else "-"
                                            Text("EMA: $emaTxt", color = AstroColors.muted, fontSize = 10.sp)
                                        }
                                    }
                                }
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                    Text("Cek Indikator", color = Color(0xFF60A5FA), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                                    // Colour checks run in order: all met is green, one short is
                                    // yellow, some met is orange, otherwise muted. 3/4 is yellow
                                    // and 2/4 orange.
                                    Text("$dMet/$dTotal OK", color = if (dMet == dTotal && dTotal > 0) AstroColors.green else if ((dTotal - dMet) <= 1) NearReadyYellow else if (dMet > 0) WaitingOrange else AstroColors.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                                }
                                // Server indicator rows; entries that are not JSON objects are
                                // skipped.
                                if (detailIndicators != null && indicatorCount > 0) {
                                    for (i in 0 until indicatorCount) {
                                        val ind = detailIndicators.optJSONObject(i) ?: continue
                                        val ok = ind.optBoolean("ok", false)
                                        val name = ind.optString("name", "Indikator")
                                        val value = ind.optString("value", "")
                                        val descRaw = ind.optString("detail", "").ifBlank { ind.optString("desc", "") }
                                        // The description comes from detail, then desc, then a
                                        // meaningful value, then a default by the ok flag.
                                        val desc = descRaw.ifBlank { value.takeIf { it.isNotBlank() && it != "-" } ?: if (ok) "kondisi terpenuhi" else "belum ada kondisi" }
                                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(5.dp)).background(if (ok) Color(0x1A22C55E) else Color(0x1AEF4444)).border(1.dp, if (ok) Color(0x6622C55E) else Color(0x55EF4444), RoundedCornerShape(5.dp)).padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Text(if (ok) "✓" else "✕", color = if (ok) AstroColors.green else AstroColors.red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                            Spacer(Modifier.width(7.dp))
                                            Column(Modifier.weight(1f)) {
                                                Text(name, color = if (ok) AstroColors.green else AstroColors.red, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                                Text(indicatorTextForSide(desc, plannedSide), color = AstroColors.muted, fontSize = 10.sp)
                                            }
                                        }
                                    }
                                } else {
                                    // Without server indicators the item's own list is shown; a
                                    // value is added only when it is not blank or "-".
                                    item.indicators.forEach { ind ->
                                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(5.dp)).background(if (ind.ok) Color(0x1A22C55E) else Color(0x1AEF4444)).padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Text(if (ind.ok) "✓" else "✕", color = if (ind.ok) AstroColors.green else AstroColors.red, fontSize = 12.sp)
                                            Spacer(Modifier.width(7.dp))
                                            Text(ind.name, color = if (ind.ok) AstroColors.green else AstroColors.red, fontSize = 11.sp)
                                            if (ind.value.isNotBlank() && ind.value != "-") {
                                                Text(indicatorTextForSide(ind.value, plannedSide), color = AstroColors.muted, fontSize = 10.sp)
                                            }
                                        }
                                    }
                                }
                            }
}

// Renders a single log line: time, status icon, message and optional detail text.
@Composable private fun LogLine(entry: LogEntry, dimmed: Boolean = false, showDetail: Boolean = false, wrapText: Boolean = false) { val isHitLine = entry.text.trimStart().startsWith("Hit ", ignoreCase = true); val hasSideXau = Regex("\\b(SELL|BUY)\\s+XAUUSD\\b", RegexOption.IGNORE_CASE).containsMatchIn(entry.text); val hasSideSignalPrefix = Regex("^\\s*(SELL|BUY)\\s+[0-9]", RegexOption.IGNORE_CASE).containsMatchIn(entry.text); val isMt5SignalLine = !isHitLine && (hasSideXau || hasSideSignalPrefix); val isMt5Sell = isMt5SignalLine && (Regex("\\bSELL\\s+XAUUSD\\b", RegexOption.IGNORE_CASE).containsMatchIn(entry.text) || Regex("^\\s*SELL\\s+[0-9]", RegexOption.IGNORE_CASE).containsMatchIn(entry.text)); val isMt5Buy = isMt5SignalLine && (Regex("\\bBUY\\s+XAUUSD\\b", RegexOption.IGNORE_CASE).containsMatchIn(entry.text) || Regex("^\\s*BUY\\s+[0-9]", RegexOption.IGNORE_CASE).containsMatchIn(entry.text)); val isHitWarningTrade = entry.text.contains("SL+", ignoreCase = true) || entry.text.contains("Hit TS", ignoreCase = true) || entry.text.contains("Hit BE", ignoreCase = true); val isHitProfit = entry.text.contains("Hit TP", ignoreCase = true); val isHitLoss = !isHitWarningTrade && entry.text.contains("Hit SL", ignoreCase = true); val isFailedLine = entry.kind == "failed" || entry.text.trimStart().startsWith("Gagal ", ignoreCase = true); val iconSymbol = when { isFailedLine -> "✕"; isHitWarningTrade -> "⚠"; isHitProfit -> "✓"; isMt5Sell -> "▼"; isMt5Buy -> "▲"; isHitLoss -> "✕"; else -> "" }; val iconTint = when { isFailedLine -> AstroColors.red; isHitWarningTrade -> WaitingOrange; isHitProfit -> AstroColors.green; isMt5Sell -> AstroColors.red; isMt5Buy -> AstroColors.green; else -> AstroColors.red }; val textClean = entry.text.replace(Regex("^[\\p{So}\\p{Cn}\\s]+"), "").trim(); val isMarketClosedLine = textClean.startsWith("Market Closed", ignoreCase = true)
    // Hit lines are kept out of signal detection. A failed kind or a "Gagal " prefix wins, then
    // warning hits (SL+, Hit TS, Hit BE), which also stop a Hit SL from counting as a loss.
    // Leading symbols, unassigned characters and spaces are removed before colouring. Dimmed lines
    // use 75% alpha, and an undimmed muted colour is raised to strong text. Details, with " ·
    // Kode:" when a code exists, show only when requested.
    Column(verticalArrangement = Arrangement.Top) { Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = if (wrapText) Alignment.Top else Alignment.CenterVertically) { if (entry.time.isNotBlank()) Text(text = "[${entry.time}] ", color = if (dimmed) AstroColors.textStrong.copy(alpha = .75f) else AstroColors.textStrong, fontSize = 10.sp, maxLines = 1, lineHeight = 12.sp); if (iconSymbol.isNotEmpty()) { Text(text = iconSymbol, color = if (dimmed) iconTint.copy(alpha = .75f) else iconTint, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1, lineHeight = 12.sp); Spacer(Modifier.width(3.dp)) }; if (isMarketClosedLine) { MoonIcon(if (dimmed) AstroColors.muted.copy(alpha = .75f) else AstroColors.muted); Spacer(Modifier.width(3.dp)) }; val baseColor = logColor(textClean); val finalColor = if (dimmed) baseColor.copy(alpha = .75f) else if (baseColor == AstroColors.muted) AstroColors.textStrong else baseColor; if (wrapText) { Text(text = textClean, modifier = Modifier.weight(1f), color = finalColor, fontSize = 10.sp, fontFamily = FontFamily.Monospace, overflow = TextOverflow.Ellipsis, maxLines = logLineMaxLines(true), lineHeight = 12.sp) } else { Text(text = textClean, color = finalColor, fontSize = 10.sp, fontFamily = FontFamily.Monospace, overflow = TextOverflow.Ellipsis, maxLines = logLineMaxLines(false), lineHeight = 12.sp) } }; if (showDetail && entry.detail.isNotBlank()) { Spacer(Modifier.height(1.dp)); val sub = buildString { append(entry.detail); if (entry.code.isNotBlank()) append(" · Kode: ${entry.code}") }; Text(text = sub, color = if (dimmed) AstroColors.muted.copy(alpha = .75f) else AstroColors.muted, fontSize = 9.5.sp, fontFamily = FontFamily.Monospace, overflow = TextOverflow.Ellipsis, maxLines = logLineMaxLines(true), lineHeight = 12.sp) } }
}

/**
 * Full log body with transactions and agent processes in one scrolling column and its own scroll
 * rail; the caller owns the scroll state and the measured sizes.
 */
@Composable
private fun LogModalContent(
    logViewportPx: MutableState<Int>,
    logScroll: ScrollState,
    logScrollFraction: Float,
    logVisibleFraction: Float,
    logContentPx: MutableState<Int>,
    transactions: List<LogEntry>,
    processes: List<LogEntry>,
) {
    // The outer box reports the viewport height and the scrolled column reports the content
    // height; the caller turns them into the fractions passed in.
    Box(
        Modifier
            .fillMaxWidth()
            .onSizeChanged { logViewportPx.value = it.height },
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(logScroll)
                .onSizeChanged { logContentPx.value = it.height }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Transaksi",
                color = AstroColors.Gold,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            // The placeholder replaces the section when there are no transactions.
            if (transactions.isEmpty()) {
                Text(
                    "Belum ada transaksi",
                    color = AstroColors.MutedDim,
                    fontSize = 10.sp,
                    lineHeight = 12.sp
                )
            } else {
                // Transactions are reversed so the newest comes first when entries are appended
                // oldest first; all but the first are dimmed and their details are shown.
                transactions.asReversed().forEachIndexed { index, entry ->
                    LogLine(entry, dimmed = index > 0, showDetail = true, wrapText = true)
                }
            }
            Spacer(Modifier.height(16.dp))
            Text(
                "Proses Agen",
                color = AstroColors.Gold,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            // The placeholder replaces the section when there are no process lines.
            if (processes.isEmpty()) {
                Text(
                    "Belum ada proses agen",
                    color = AstroColors.MutedDim,
                    fontSize = 10.sp,
                    lineHeight = 12.sp
                )
            } else {
                // Processes keep their given order, with all but the first dimmed and without
                // details.
                processes.forEachIndexed { index, entry ->
                    LogLine(entry, dimmed = index > 0, wrapText = true)
                }
            }
        }
        // The rail appears only when the column can actually scroll.
        if (logScroll.maxValue > 0) {
            // Scroll indicator: the thumb sits between two weighted spacers
            val trackFraction = 1f - logVisibleFraction
            // With visible 0.4 and scroll 0.5: track 0.6, top 0.3, thumb 0.4, bottom 0.3.
            val top = (logScrollFraction * trackFraction).coerceIn(0f, 1f)
            val bottom = (trackFraction - top).coerceIn(0f, 1f)
            Column(
                Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(4.dp)
                    .padding(vertical = 8.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color(0xFF2B323B)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each weight is kept at 0.001 or more because Compose rejects weights that are
                // zero or below.
                Spacer(Modifier.weight(top.coerceAtLeast(0.001f)))
                Box(
                    Modifier
                        .weight(logVisibleFraction.coerceAtLeast(0.001f))
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(2.dp))
                        .background(AstroColors.MutedDim)
                )
                Spacer(Modifier.weight(bottom.coerceAtLeast(0.001f)))
            }
        }
    }
}
