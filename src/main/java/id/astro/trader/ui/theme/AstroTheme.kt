package id.astro.trader.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Only the body styles are set; the rest keep their Material 3 defaults. Text prefers a style
 * color over the local content color, so body text keeps these colors even on primary surfaces
 * unless a color is passed.
 */
private val AstroTypography = Typography(
    bodyLarge  = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp, color = AstroColors.Text),
    bodyMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 18.sp, color = AstroColors.Text),
    bodySmall  = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Normal, fontSize = 11.sp, lineHeight = 15.sp, color = AstroColors.Muted),
)

/**
 * Roles not set here keep the Material dark defaults.
 */
private val AstroColorScheme = darkColorScheme(
    primary          = AstroColors.Gold,
    onPrimary        = Color.Black,
    secondary        = AstroColors.Green,
    background       = AstroColors.Bg,
    onBackground     = AstroColors.Text,
    surface          = AstroColors.Card,
    onSurface        = AstroColors.Text,
    surfaceVariant   = AstroColors.CardSoft,
    onSurfaceVariant = AstroColors.Muted,
    error            = AstroColors.Red,
    outline          = AstroColors.Border,
)

/**
 * Always applies the dark scheme, whatever the system setting.
 */
@Composable
fun AstroTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AstroColorScheme, typography = AstroTypography, content = content)
}
