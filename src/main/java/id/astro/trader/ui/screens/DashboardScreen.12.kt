package id.astro.trader.ui.screens

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.ui.theme.AstroColors
import kotlin.ranges.coerceIn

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
            // Modifier order matters here. The end padding comes before background, so the gap
            // stays outside the drawn track. The trailing 2.dp padding comes after the border, so
            // the fill sits inset within it.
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
                // Zero, negative or NaN fractions draw no fill. Anything above 1 is clamped to the
                // full track width.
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
    val transition = rememberInfiniteTransition(label = "pulse")
    val scale = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animationSpec = tween(1300),
            repeatMode = RepeatMode.Restart
        ),
        label = "pulsePhase"
    )
    Canvas(modifier = modifier.size(13.dp)) {
        // The State object is passed instead of its value, so scale.value is read in the draw
        // phase. Each animation frame then only redraws and does not recompose.
        pulseDotDraw(color, scale, this)
    }
}

/**
 * Each 1300 ms cycle grows the ring from radius 0 to the full half-width while its alpha fades
 * from 0.5 to 0. At scale 0.5 on a 13.dp canvas the ring has a radius of about 3.25.dp and an
 * alpha of 0.25.
 */
private fun pulseDotDraw(color: Color, scale: androidx.compose.runtime.State<Float>, drawScope: androidx.compose.ui.graphics.drawscope.DrawScope) {
    // The width is used for both axes. This relies on the square canvas that size(13.dp) gives.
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
