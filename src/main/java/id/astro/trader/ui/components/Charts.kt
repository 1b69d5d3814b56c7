package id.astro.trader.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import id.astro.trader.ui.theme.AstroColors
import kotlin.math.abs
import kotlin.math.max

/**
 * Real data-driven sparkline, normalized to its own range.
 */
@Composable
fun Sparkline(
    values: List<Float>,
    modifier: Modifier = Modifier,
    lineColor: Color = AstroColors.green,
    fillTop: Color = Color(0x553DDC97),
    fillBottom: Color = Color.Transparent,
    showBaseline: Boolean = false,
    strokeWidth: Float = 2f,
    flatFraction: Float = 0.5f,
    /**
     * Optional baseline (e.g. previous candle close). Only positive values are used; when set,
     * the scaling range always includes it.
     */
    referenceValue: Float? = null,
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        if (w <= 0f || h <= 0f) return@Canvas

        // Non-positive reference values are ignored.
        val baselineValue = if (referenceValue != null && referenceValue > 0f) referenceValue else null

        val effectiveValues = if (values.size >= 2) {
            values
        } else {
            // Tiny dataset: duplicate the single point so we still draw a flat line.
            values.lastOrNull()?.let { listOf(it, it) } ?: emptyList()
        }

        val min0 = effectiveValues.minOrNull()
        val max0 = effectiveValues.maxOrNull()
        // Always expand the range to include the baseline when one is supplied.
        val rawMin = when {
            baselineValue != null && min0 != null -> minOf(min0, baselineValue)
            baselineValue != null -> baselineValue
            min0 != null -> min0
            else -> 0f
        }
        val rawMax = when {
            baselineValue != null && max0 != null -> maxOf(max0, baselineValue)
            baselineValue != null -> baselineValue
            max0 != null -> max0
            else -> 1f
        }
        // When a baseline anchors the range, pad it by 5% of the spread (or of the baseline itself
        // for a flat range). Without a baseline, keep the tight fit and use flatFraction for an
        // entirely flat series.
        val pad = if (baselineValue != null) {
            val spread = rawMax - rawMin
            // With values 90..110 and a baseline of 100, the spread is 20 and the pad is 1, so the
            // range becomes 89..111. A flat 100 with baseline 100 pads by max(5, 1) = 5, giving
            // 95..105.
            if (spread > 0.0001f) spread * 0.05f else max(abs(baselineValue) * 0.05f, 1f)
        } else {
            0f
        }
        val minV = rawMin - pad
        val maxV = rawMax + pad
        val range = (maxV - minV)
        // A baseline always adds a pad of at least 1, so only the baseline-free fit can collapse
        // to a flat range.
        val flat = baselineValue == null && range < 0.0001f
        // Floors the divisor so a flat range never divides by zero.
        val safeRange = max(range, 0.0001f)

        // Pad the draw area so the line never touches the very top/bottom edge.
        val verticalPad = 4.dp.toPx()
        val bottomPad = 2.dp.toPx()

        val path = Path()
        val fillPath = Path()

        effectiveValues.forEachIndexed { i, v ->
            val x = if (effectiveValues.size == 1) {
                w
            } else {
                // Points are spread evenly across the full width, so 5 values on 100 px sit 25 px
                // apart.
                i * w / (effectiveValues.size - 1)
            }
            // Baseline-anchored ranges map against the padded range; the fit-to-data fallback
            // uses flatFraction for a flat series.
            val normalized = when {
                // Without a baseline the pad is 0, so minV equals min0 and both branches map the
                // same way.
                baselineValue != null -> (v - minV) / safeRange
                flat -> flatFraction
                else -> (v - (min0 ?: 0f)) / safeRange
            }
            // Normalized 0 lands at h - bottomPad and 1 at verticalPad. At density 1 with h = 50,
            // a value of 0.5 maps to y = 48 - 0.5 * 44 = 26.
            val y = (h - bottomPad) - (normalized * (h - verticalPad - bottomPad))

            if (i == 0) {
                path.moveTo(x, y)
                // Starting the fill at the bottom edge keeps the closed area under the line.
                fillPath.moveTo(x, h)
                fillPath.lineTo(x, y)
            } else {
                path.lineTo(x, y)
                fillPath.lineTo(x, y)
            }
        }

        fillPath.lineTo(w, h)
        fillPath.close()

        drawPath(fillPath, brush = Brush.verticalGradient(listOf(fillTop, fillBottom)))
        drawPath(
            path = path,
            color = lineColor,
            style = Stroke(width = strokeWidth.dp.toPx(), cap = StrokeCap.Round),
        )

        // Optional baseline overlay (useful when parent passes a prevClose reference).
        if (showBaseline && baselineValue != null) {
            // Uses the same mapping as the data points, so the dashed line matches the plotted
            // scale.
            val normalized = (baselineValue - minV) / safeRange
            val y = (h - bottomPad) - (normalized * (h - verticalPad - bottomPad))
            drawLine(
                color = Color(0x99EAB308),
                start = Offset(0f, y),
                end = Offset(w, y),
                strokeWidth = 1f.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(4.dp.toPx(), 4.dp.toPx()),
                ),
            )
        }
    }
}
