/*
 * Builds the app's dark Material 3 theme from the AstroColors palette. A fixed color scheme and a
 * typography with three body styles are handed to MaterialTheme by AstroTheme, so any content it
 * wraps reads them through MaterialTheme. Mono is a separate font family and is not used by this
 * typography.
 */
package id.astro.trader.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Huruf monospace untuk log. */
val Mono: FontFamily = FontFamily.Monospace

/**
 * Only the three body slots are set, so every other Typography style keeps the Material defaults.
 * Each style carries its own text color, which makes bodySmall render in Muted unless the caller
 * passes a color.
 */
private val AstroTypography = Typography(
    // default body: 14sp / 20sp
    bodyLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        color = AstroColors.Text
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        color = AstroColors.Text
    ),
    bodySmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 11.sp,
        lineHeight = 15.sp,
        color = AstroColors.Muted
    )
)

/**
 * Any color role not named here takes its darkColorScheme default value.
 */
private val AstroColorScheme: ColorScheme = darkColorScheme(
    primary = AstroColors.Gold,
    onPrimary = Color(0xFF000000),
    secondary = AstroColors.Green,
    background = AstroColors.Bg,
    onBackground = AstroColors.Text,
    surface = AstroColors.Card,
    onSurface = AstroColors.Text,
    surfaceVariant = AstroColors.CardSoft,
    onSurfaceVariant = AstroColors.Muted,
    error = AstroColors.Red,
    outline = AstroColors.Border
)

@Composable
fun AstroTheme(content: @Composable () -> Unit) {
    // Both values are fixed and private, so wrapped content always gets this dark theme whatever
    // the system setting is.
    MaterialTheme(
        colorScheme = AstroColorScheme,
        typography = AstroTypography,
        content = content
    )
}
