package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.parseIdNumber
import id.astro.trader.ui.theme.AstroColors
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

private val WaitingOrange = Color(0xFFF59E0B)
private val SignedMoney1058Regex = Regex("")

@Composable
private fun TradeButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean = false,
    activeColor: Color = AstroColors.muted,
    /** Active-state fill (a filled button). */
    activeBrush: Brush? = null,
    /** Persistent style: soft glow, thicker border and a pulsing dot. */
    persistent: Boolean = false,
    /** A gold border accent with a faint gold tint while idle. */
    specialBorder: Boolean = false,
    /** Accent color: solid fill, colored border and a white label. */
    accent: Color? = null,
    onClick: () -> Unit,
) {
    val mutedDim = AstroColors.muted.copy(alpha = 0.75f)
    // ── Colors (ALL states explicitly defined) ───────────────────────────
    val border = when {
        !enabled -> mutedDim
        active -> activeColor.copy(alpha = 0.8f)
        accent != null -> accent.copy(alpha = 0.9f)
        specialBorder -> AstroColors.gold.copy(alpha = 0.85f)
        else -> Color(0xFF3A424D)
    }
    val labelColor = when {
        !enabled -> AstroColors.mutedDim
        accent != null -> Color.White
        active && activeBrush != null -> Color(0xFF1A1200)
        active -> activeColor
        specialBorder -> AstroColors.gold
        else -> AstroColors.muted
    }
    // ── Shape ────────────────────────────────────────────────────────────
    val shape = RoundedCornerShape(9.dp)
    // ── Fill logic ───────────────────────────────────────────────────────
    val solidFill = enabled && active && activeBrush != null
    val fillModifier = when {
        // Active button with gradient: full solid fill
        solidFill -> Modifier.background(activeBrush!!)
        // Accent-colored button: solid fill at full alpha
        accent != null && enabled -> Modifier.background(accent)
        // Special-border button: faint gold tint
        specialBorder && enabled && !active -> Modifier.background(AstroColors.gold.copy(alpha = 0.13f))
        // Active button WITHOUT gradient: 0.16f for persistent (glow), 0.1f otherwise
        enabled && active -> Modifier.background(
            activeColor.copy(alpha = if (persistent) 0.16f else 0.10f)
        )
        // All other states: default background
        else -> Modifier.background(Color(0xFF14181E))
    }
    // ── Glow effect ──────────────────────────────────────────────────────
    val glowElevation = if (persistent) 7.dp else 0.dp
    // ── Border: thin unless persistent or an idle special-border button ──
    val borderWidth = if (!persistent && (!specialBorder || active)) 0.5.dp else 1.dp
    Box(
        modifier = modifier
            .height(34.dp)
            // Glow: ambient shadow activates for persistent buttons
            .shadow(
                elevation = glowElevation,
                shape = shape,
                ambientColor = activeColor,
                spotColor = activeColor,
            )
            .clip(shape)
            .then(fillModifier)
            .border(borderWidth, border, shape)
            .clickable(enabled = enabled, onClick = { onClick() }),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = labelColor,
            fontSize = 12.sp,
            // Bold while active, Medium otherwise.
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
        )
        // Pulsing dot in the top-end corner while persistent.
        if (persistent) {
            PulseDot(
                color = Color(0xFFFF4D5E),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 3.dp, end = 3.dp),
            )
        }
    }
}

internal fun indicatorTextForSide(raw: String, side: String): String {
    val clean = raw.trim()
    if (clean.isBlank()) return clean
    val upperSide = side.uppercase(Locale.ROOT)

    val match = Regex("", RegexOption.IGNORE_CASE).find(clean)
    if (match != null) {
        val val1 = match.groupValues[1]
        val buyVal2Str = match.groupValues[2]
        val val2Str = match.groupValues[5]

        return when (upperSide) {
            "SELL" -> {
                val n1 = parseIdNumber(val1)
                val n2 = val2Str.toDoubleOrNull()
                when {
                    n1 != null && n2 != null && n1 > n2 -> "$val1 > $val2Str"
                    n1 != null && n2 != null -> "$val1 < $val2Str"
                    else -> "$val1 (SELL)"
                }
            }
            "BUY" -> {
                val n1 = parseIdNumber(val1)
                val n2 = buyVal2Str.toDoubleOrNull()
                when {
                    n1 != null && n2 != null && n1 < n2 -> "$val1 < $buyVal2Str"
                    n1 != null && n2 != null -> "$val1 > $buyVal2Str"
                    else -> "$val1 (BUY)"
                }
            }
            else -> val1
        }
    }

    // Fallback split logic
    if (upperSide == "SELL") {
        val idx = clean.indexOf("SELL", ignoreCase = true)
        if (idx >= 0) return clean.substring(idx).trim().trimEnd(' ')
    }
    if (upperSide == "BUY") {
        val idx = clean.indexOf("BUY", ignoreCase = true)
        if (idx >= 0) {
            val slashIdx = clean.indexOf(" / SELL", ignoreCase = true)
            return if (slashIdx > idx) {
                clean.substring(idx, slashIdx).trim().trimEnd(' ')
            } else {
                clean.substring(idx).trim().trimEnd(' ')
            }
        }
    }

    return clean.substringBefore(" (").trim().ifBlank { clean }
}

fun logColor(text: String): Color {
    val money = SignedMoney1058Regex.find(text)
    return when {
        text.trimStart().startsWith("Gagal ", ignoreCase = true) -> AstroColors.red
        text.contains("", ignoreCase = true) ||
            text.contains("Hit TS", ignoreCase = true) ||
            text.contains("Hit BE", ignoreCase = true) -> WaitingOrange
        text.contains("Hit SL", ignoreCase = true) ||
            text.contains("loss", ignoreCase = true) -> AstroColors.red
        text.contains("Hit TP", ignoreCase = true) ||
            text.contains("profit", ignoreCase = true) -> AstroColors.green
        // A money match starting with "+" is green; any other match is red.
        money != null -> if (money.value.startsWith("+")) AstroColors.green else AstroColors.red
        else -> AstroColors.muted
    }
}
