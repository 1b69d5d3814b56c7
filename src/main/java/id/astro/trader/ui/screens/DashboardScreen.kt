package id.astro.trader.ui.screens

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Same eight names as the keys of agentRoleByName and agentColorByName, but ordered differently
 * from agentCardOrder.
 */
private val dashboardOrder = listOf("Niejar", "Nathan", "Rauza", "Cheva", "Aries", "Cancer", "Virgo", "Libra")
private val agentCardOrder = listOf("Niejar", "Aries", "Virgo", "Libra", "Cancer", "Cheva", "Nathan", "Rauza")
internal val agentRoleByName = mapOf(
    "Niejar" to "Supervisor",
    "Cancer" to "Regime",
    "Cheva" to "Teknikal",
    "Libra" to "Berita",
    "Nathan" to "Volatilitas",
    "Rauza" to "Probabilitas",
    "Virgo" to "Evaluator",
    "Aries" to "Eksekutor"
)

/**
 * Values are ARGB longs, and the leading 0xFF keeps every colour fully opaque.
 */
private val agentColorByName = mapOf(
    "Niejar" to Color(0xFFEAB308),
    "Cancer" to Color(0xFF3B82F6),
    "Cheva" to Color(0xFF22D3EE),
    "Libra" to Color(0xFFA855F7),
    "Nathan" to Color(0xFFF97316),
    "Rauza" to Color(0xFF14B8A6),
    "Virgo" to Color(0xFFEC4899),
    "Aries" to Color(0xFF6366F1)
)
private val AgentBrightGreen = Color(0xFF4ADE80)
internal val WaitingOrange = Color(0xFFF59E0B)
internal val NearReadyYellow = Color(0xFFFACC15)
private val BeSilver = Color(0xFFC0C6CF)
private val GoldGradient = Brush.horizontalGradient(
    listOf(
        Color(0xFFFFD76A),
        Color(0xFFF5B301),
        Color(0xFFB8860B),
        Color(0xFFFFE27A)
    )
)
/**
 * Like GoldGradient, it has four stops that run light to dark and back to light.
 */
private val SilverGradient = Brush.horizontalGradient(listOf(Color(0xFFF8FAFC), Color(0xFFC0C6CF), Color(0xFF8A939E), Color(0xFFE5E7EB)))

// Matches a sign followed by a digit, optionally with a currency prefix in between.
private val SignedMoney1058Regex = Regex("[+-]\\s*(Rp|\\$|€|[A-Z]{3} )?[0-9]")
