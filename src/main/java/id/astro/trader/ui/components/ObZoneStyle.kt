package id.astro.trader.ui.components

import androidx.compose.ui.graphics.Color

/**
 * UI-layer paint parameters for an OB zone.
 */
data class ObZoneStyle(val fillAlpha: Float, val edgeAlpha: Float, val labelAlpha: Float, val color: Color)
