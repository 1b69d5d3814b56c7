package id.astro.trader.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import id.astro.trader.ui.theme.AstroColors

// Draws two fading rings, half a cycle apart, around a solid center dot.
private fun DrawScope.drawPulseDotFrame(color: Color, state: State<Float>) {
    val t = state.value
    // As t goes from 0 to 1, the radius grows from 30% to 50% of the shorter side and the alpha
    // falls to zero. This assumes t stays within [0, 1].
    val ringSmall = size.minDimension * 0.5f * (0.6f + t * 0.4f)
    drawCircle(color.copy(alpha = 0.35f * (1f - t)), ringSmall)
    // The second ring runs half a cycle behind the first, wrapping back into [0, 1). For example,
    // t = 0.7 gives 0.2, so one ring fades out while the other is still bright.
    val delayed = (t + 0.5f) % 1f
    drawCircle(color.copy(alpha = 0.25f * (1f - delayed)), size.minDimension * 0.5f * (0.6f + delayed * 0.4f))
    drawCircle(color, size.minDimension * 0.18f)
}

@Composable
private fun MoonIcon(color: Color, modifier: Modifier = Modifier) {
    androidx.compose.foundation.Canvas(modifier.size(10.dp)) {
        val w = size.width
        val h = size.height
        // The offset oval cuts a crescent out of the full disc via even-odd filling.
        val moon = androidx.compose.ui.graphics.Path().apply {
            addOval(androidx.compose.ui.geometry.Rect(Offset(0f, 0f), androidx.compose.ui.geometry.Size(w, h)))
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
private fun VerdictMarkIcon114(
    sym: String,
    color: Color,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
) {
    val pauseStep = remember { mutableStateOf(0) }
    // Advances the highlighted dot every 350 ms while animating.
    androidx.compose.runtime.LaunchedEffect(animate) {
        // The effect is keyed on animate, so toggling it cancels this loop and starts a new one.
        // pauseStep keeps its last value, but that value is ignored while animate is false.
        if (!animate) return@LaunchedEffect
        while (true) {
            kotlinx.coroutines.delay(350L)
            pauseStep.value = (pauseStep.value + 1) % 3
        }
    }
    // When not animating, -1 matches no dot index, so all three dots use the base color.
    val activeBar = if (animate) pauseStep.value % 3 else -1
    androidx.compose.foundation.Canvas(modifier.size(11.dp)) {
        val w = size.width
        val h = size.height
        when (sym) {
            "▲" -> {
                val path = androidx.compose.ui.graphics.Path().apply {
                    moveTo(w * 0.5f, h * 0.08f)
                    lineTo(w * 0.95f, h * 0.92f)
                    lineTo(w * 0.05f, h * 0.92f)
                    close()
                }
                drawPath(path, color)
            }
            "▼" -> {
                val path = androidx.compose.ui.graphics.Path().apply {
                    moveTo(w * 0.05f, h * 0.08f)
                    lineTo(w * 0.95f, h * 0.08f)
                    lineTo(w * 0.5f, h * 0.92f)
                    close()
                }
                drawPath(path, color)
            }
            "▶" -> {
                val path = androidx.compose.ui.graphics.Path().apply {
                    moveTo(w * 0.08f, h * 0.08f)
                    lineTo(w * 0.08f, h * 0.92f)
                    lineTo(w * 0.95f, h * 0.5f)
                    close()
                }
                drawPath(path, color)
            }
            "✕", "✓" -> {
                // Both symbols draw the same centered dot.
                drawCircle(color, w * 0.28f, Offset(w * 0.5f, h * 0.5f))
            }
            "❚❚" -> {
                val barW = w * 0.2f
                val left = w * 0.26f
                val right = w * 0.74f
                // The bars end at 0.92h, the same baseline the triangles use.
                drawLine(color, Offset(left, h * 0.08f), Offset(left, h * 0.84f + h * 0.08f), barW)
                drawLine(color, Offset(right, h * 0.08f), Offset(right, h * 0.84f + h * 0.08f), barW)
            }
            else -> {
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
