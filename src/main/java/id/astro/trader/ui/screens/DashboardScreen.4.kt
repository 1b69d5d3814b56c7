package id.astro.trader.ui.screens

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import id.astro.trader.ui.theme.AstroColors

// Draws the header robot onto a canvas, using the given offset fraction and scale factors.
private fun DrawScope.drawHeaderRobot(
    yOffsetFactor: Float,
    pulseScale: Float,
    animVolume: Float
) {
    // Every position and size below is a fraction of the canvas size, so the robot scales with
    // whatever size the canvas is given.
    val cx = size.width / 2f
    // The offset is a fraction of height, so the same factor works at any size: 0.05 on a 200 px
    // canvas moves the robot down 10 px.
    translate(top = yOffsetFactor * size.height) {
        // This fixed shift is applied inside the animated one, so it applies at every offset; on a
        // 200 px canvas it is about 5 px.
        translate(top = size.height * 0.025026178f) {

            // Draw Antenna/Head on top
            withTransform({ scale(scaleX = 1f, scaleY = 1.0052357f, pivot = Offset(cx, -size.height * 0.005f)) }) {
                // The antenna is drawn before the head so the head covers its rounded lower cap,
                // which would otherwise stick out past y = 0.1.
                drawLine(Color(0xFF9FB2C8), Offset(cx, size.height * 0.1f), Offset(cx, size.height * 0.055f), strokeWidth = size.height * 0.016f, cap = StrokeCap.Round)
                drawCircle(AstroColors.cyan.copy(alpha = 0.25f), radius = size.height * 0.045f, center = Offset(cx, size.height * 0.04f))
                drawCircle(AstroColors.cyan, radius = size.height * 0.026f, center = Offset(cx, size.height * 0.04f))

                // These discs straddle the head's left and right edges, and the head drawn
                // afterwards hides their inner halves.
                listOf(size.width * 0.075f, size.width * 0.925f).forEach { x ->
                    drawCircle(AstroColors.blue, radius = size.height * 0.062f, center = Offset(x, size.height * 0.3f))
                    drawCircle(AstroColors.cyan, radius = size.height * 0.022f, center = Offset(x, size.height * 0.3f))
                }

                // The gradient's start and end match the rectangle's top and bottom, so it spans
                // exactly the head.
                drawRoundRect(
                    brush = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFDCE6F2), Color(0xFFB9C8DC)), startY = size.height * 0.1f, endY = size.height * 0.5f),
                    topLeft = Offset(size.width * 0.1f, size.height * 0.1f),
                    size = Size(size.width * 0.8f, size.height * 0.4f),
                    cornerRadius = CornerRadius(size.height * 0.09f, size.height * 0.09f)
                )
                drawRoundRect(Color(0xFF0B1220), topLeft = Offset(size.width * 0.165f, size.height * 0.155f), size = Size(size.width * 0.67f, size.height * 0.3f), cornerRadius = CornerRadius(size.height * 0.065f, size.height * 0.065f))

                listOf(size.width * 0.35f, size.width * 0.65f).forEach { x ->
                    drawRoundRect(AstroColors.cyan.copy(alpha = 0.25f), topLeft = Offset(x - size.width * 0.085f, size.height * 0.28f - size.height * 0.055f), size = Size(size.width * 0.17f, size.height * 0.11f), cornerRadius = CornerRadius(size.height * 0.05f, size.height * 0.05f))
                    // Bar height follows animVolume and is centred on y = 0.28; at 0 it
                    // disappears. With height 200 and volume 0.5 the bar is 7.5 px.
                    val earH = size.height * 0.075f * animVolume
                    drawRoundRect(AstroColors.cyan, topLeft = Offset(x - size.width * 0.065f, size.height * 0.28f - earH / 2f), size = Size(size.width * 0.13f, earH), cornerRadius = CornerRadius(size.height * 0.035f, size.height * 0.035f))
                }

                // Angles run clockwise from three o'clock, so 20° to 160° is the lower arc, a
                // smile.
                drawArc(AstroColors.cyan, startAngle = 20f, sweepAngle = 140f, useCenter = false, topLeft = Offset(size.width * 0.375f, size.height * 0.335f), size = Size(size.width * 0.25f, size.height * 0.11f), style = Stroke(width = size.height * 0.016f, cap = StrokeCap.Round))
                drawOval(Color(0xFFFFFFFF).copy(alpha = 0.5f), topLeft = Offset(size.width * 0.15f, size.height * 0.125f), size = Size(size.width * 0.24f, size.height * 0.06f))

                // Draw Arms
                listOf(size.width * 0.115f, size.width * 0.8f).forEach { x ->
                    drawRoundRect(Color(0xFFDCE6F2), topLeft = Offset(x, size.height * 0.58f), size = Size(size.width * 0.085f, size.height * 0.22f), cornerRadius = CornerRadius(size.height * 0.042f, size.height * 0.042f))
                }

                // Draw Body
                drawRoundRect(brush = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFDCE6F2), Color(0xFFB9C8DC)), startY = size.height * 0.53f, endY = size.height * 0.9f), topLeft = Offset(size.width * 0.21f, size.height * 0.53f), size = Size(size.width * 0.58f, size.height * 0.37f), cornerRadius = CornerRadius(size.height * 0.085f, size.height * 0.085f))
                drawOval(Color(0xFFFFFFFF).copy(alpha = 0.4f), topLeft = Offset(size.width * 0.27f, size.height * 0.56f), size = Size(size.width * 0.16f, size.height * 0.045f))
                // Both rings scale with pulseScale, while the white core keeps a fixed radius.
                drawCircle(AstroColors.cyan.copy(alpha = 0.25f), radius = size.height * 0.105f * pulseScale, center = Offset(cx, size.height * 0.71f))
                drawCircle(AstroColors.cyan, radius = size.height * 0.068f * pulseScale, center = Offset(cx, size.height * 0.71f))
                drawCircle(Color.White, radius = size.height * 0.024f, center = Offset(cx, size.height * 0.71f))

                // Draw Feet
                listOf(size.width * 0.3f, size.width * 0.55f).forEach { x ->
                    drawRoundRect(Color(0xFF5A6B84), topLeft = Offset(x, size.height * 0.895f), size = Size(size.width * 0.15f, size.height * 0.055f), cornerRadius = CornerRadius(size.height * 0.027f, size.height * 0.027f))
                }
            }
        }
    }
}
