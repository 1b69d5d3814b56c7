package id.astro.trader.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * nameColor is optional and null unless given; the other colours are required.
 */
private data class StrategyVisualState(
    val visual: StrategyVisual,
    val label: String,
    val accent: Color,
    val background: Color,
    val cardBorder: Color,
    val nameColor: Color? = null
)
