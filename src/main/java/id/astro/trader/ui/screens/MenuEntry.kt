package id.astro.trader.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * File-private; icon is a String here, while bg is a Compose Color.
 */
private data class MenuEntry(
    val title: String,
    val subtitle: String,
    val icon: String,
    val bg: Color
)
