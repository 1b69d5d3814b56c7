/*
 * Builds a few vector icons in code, each on a 24×24 viewport, so path coordinates run from 0 to
 * 24. Each icon is a lazy property, built on first access and then reused. Stroke-only icons go
 * through the line helper, while the candle icon mixes coloured strokes with filled paths.
 */
package id.astro.trader.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import id.astro.trader.ui.theme.AstroColors

/** Ikon vektor sederhana (24×24) tanpa material-icons. */
object AstroIcons {

    /**
     * Default size and viewport are both 24, so one path unit maps to 1dp.
     */
    private fun icon(name: String, block: ImageVector.Builder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply(block).build()

    // Black strokes; Icon's tint recolours them.
    private fun ImageVector.Builder.line(width: Float = 2f, color: Color = Color.Black, d: PathBuilder.() -> Unit) =
        path(stroke = SolidColor(color), strokeLineWidth = width, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round, pathBuilder = d)

    /**
     * A vertical stroke from (12,3) to (12,12) plus a radius-7 arc centred near (12,13). The arc's
     * endpoints sit 4.95 units left and right of x=12, and the large-arc flag with sweep false
     * takes it round the bottom, leaving a gap at the top for the stroke.
     */
    val Power: ImageVector by lazy {
        icon("Power") {
            line { moveTo(12f, 3f); lineTo(12f, 12f) }
            line { moveTo(7.05f, 8.05f); arcTo(7f, 7f, 0f, true, false, 16.95f, 8.05f) }
        }
    }

    /** Dua candle hijau/merah; dipakai dengan tint Unspecified. */
    val CandleChart: ImageVector by lazy {
        // Each wick is drawn before its body, so the filled rectangle covers the middle of the
        // wick. The green body spans x 5.5–10.5 around the wick at x=8, and the red body spans x
        // 13.5–18.5 around the wick at x=16.
        icon("CandleChart") {
            line(1.5f, AstroColors.Green) { moveTo(8f, 3f); lineTo(8f, 21f) }
            path(fill = SolidColor(AstroColors.Green)) { moveTo(5.5f, 7f); lineTo(10.5f, 7f); lineTo(10.5f, 16f); lineTo(5.5f, 16f); close() }
            line(1.5f, AstroColors.Red) { moveTo(16f, 5f); lineTo(16f, 19f) }
            path(fill = SolidColor(AstroColors.Red)) { moveTo(13.5f, 9f); lineTo(18.5f, 9f); lineTo(18.5f, 15f); lineTo(13.5f, 15f); close() }
        }
    }

    val chevronRight: ImageVector by lazy {
        icon("ChevronRight") {
            // The stroke runs from (9,5) out to (16,12) and back to (9,19), forming a point facing
            // right.
            line(2.5f) { moveTo(9f, 5f); lineTo(16f, 12f); lineTo(9f, 19f) }
        }
    }

    val gear: ImageVector by lazy {
        icon("Gear") {
            // The radius-5 ring is drawn as two half arcs between (17,12) and (7,12), because an
            // arc whose start and end points coincide draws nothing.
            line(2.5f) { moveTo(17f, 12f); arcTo(5f, 5f, 0f, true, true, 7f, 12f); arcTo(5f, 5f, 0f, true, true, 17f, 12f); close() }
            line(3f) {
                // 8 gigi pada jari-jari 7..10
                for (i in 0 until 8) {
                    // Teeth are spaced every 45°. For example, i=0 runs from (19.5,12) to (22,12),
                    // and i=2 runs from (12,19.5) to (12,22), since y grows downward.
                    val a = Math.toRadians(i * 45.0)
                    moveTo(12f + 7.5f * Math.cos(a).toFloat(), 12f + 7.5f * Math.sin(a).toFloat())
                    lineTo(12f + 10f * Math.cos(a).toFloat(), 12f + 10f * Math.sin(a).toFloat())
                }
            }
        }
    }
}
