/*
 * Holds the app's palette as top-level Compose colors written as opaque ARGB hex values, and picks
 * a color for each agent name. Some log-modal entries alias other values, so changing a base color
 * also changes its alias.
 */
package id.astro.trader.ui.theme

import androidx.compose.ui.graphics.Color

// ── Backgrounds & Surfaces ──────────────────────────────────────────────────
val Background   = Color(0xFF0B0B0D)
val Card         = Color(0xFF14171B)
val CardBorder   = Color(0xFF2A2E35)

// ── Brand ───────────────────────────────────────────────────────────────────
val Gold         = Color(0xFFE8B93C)
val GoldDark     = Color(0xFF8A6D1B)

// ── Text ────────────────────────────────────────────────────────────────────
val TextPrimary  = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFF8A8F98)

// ── Signal Colors ────────────────────────────────────────────────────────────
val Green        = Color(0xFF3DDC97)
val Red          = Color(0xFFFF5C69)
val Amber        = Color(0xFFF59E0B)

// ── Log modal (dashboard) ───────────────────────────────────────────────────
val Accent2      = AstroColors.Gold
/**
 * Border and DimColor share their values with CardBorder and TextSecondary.
 */
val Border       = CardBorder
val DimColor     = TextSecondary
val Dim          = AstroColors.MutedDim

// ── Agent Colors ─────────────────────────────────────────────────────────────
val Cyan         = Color(0xFF22D3EE)   // Cheva
val Teal         = Color(0xFF2DD4BF)   // Rauza
val Pink         = Color(0xFFEC4899)   // Virgo
val Indigo       = Color(0xFF6366F1)   // Aries
val Violet       = Color(0xFFA855F7)

/**
 * Matching is exact and case-sensitive, so agentColor("aries") gets TextSecondary; any unlisted
 * name falls back to it, and several names share Green.
 */
fun agentColor(name: String): Color = when (name) {
    "Nathan" -> Green
    "Niejar" -> Gold
    "Aries"  -> Indigo
    "Cheva"  -> Cyan
    "Libra"  -> Green
    "Rauza"  -> Teal
    "Virgo"  -> Pink
    "Cancer" -> Green
    else     -> TextSecondary
}
