package id.astro.trader.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.ui.theme.AstroColors
import kotlin.math.PI
import kotlin.math.sin

/**
 * Returns the number of dp, not pixels.
 */
private fun dashboardHeaderHeight(state: MutableState<Dp>): Float = state.value.value

private fun setDashboardHeaderHeight(state: MutableState<Dp>, value: Float) {
 state.value = value.dp
}

// Single-line subtitle with a light band sweeping across the measured text width.
@Composable
private fun ShimmerSubtitle(text: String) {
 // Stays 0 until the first layout reports a width, so the first sweep may span only -70 to 70.
 val widthState = remember { mutableFloatStateOf(0f) }
 val progress = rememberInfiniteTransition(label = "subtitleShimmer").animateFloat(
  initialValue = 0f,
  targetValue = 1f,
  animationSpec = infiniteRepeatable(tween(2800, easing = LinearEasing), RepeatMode.Restart),
  label = "subtitleShimmerProgress"
 )
 // The band starts 70px before the text and ends 70px after it.
 val travel = shimmerSubtitleWidth(widthState) + 140f
 // With a measured width of 200, travel is 340, so progress 0.5 puts the band centre at 100, the
 // middle of the text; at 0 it sits at -70, fully before it.
 val center = -70f + shimmerProgress(progress) * travel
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

private fun shimmerSubtitleWidth(state: MutableFloatState): Float = state.floatValue

// Animated robot drawn in the header: bobbing, pulsing and blinking.
@Composable
private fun HeaderRobot(modifier: Modifier = Modifier) {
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
 // Ranges 0.82 to 1.18 over one full sine period, so each restart begins back at 1 without a jump.
 val scale = sin(headerRobotPulse(pulse) * 2f * PI.toFloat()) * 0.18f + 1f
 // One full period per cycle keeps the restart seamless; the offset stays within ±0.015.
 val wobble = sin(headerRobotBob(bob) * 2f * PI.toFloat()) * 0.015f
 // Clipping keeps the robot inside the canvas when pulsed up to 1.18 times.
 Canvas(modifier.clipToBounds()) {
  drawHeaderRobot(wobble, scale, alpha, this)
 }
}
