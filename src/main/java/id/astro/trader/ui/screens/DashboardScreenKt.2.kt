package id.astro.trader.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.LogEntry
import id.astro.trader.ui.theme.AstroColors

/**
 * Tint for the warning icon on trade lines mentioning SL+, Hit TS or Hit BE, which sit between
 * profit and loss.
 */
private val WaitingOrange = Color(0xFFF59E0B)

// Renders a single log line: time, status icon, message and optional detail text.
@Composable private fun LogLine(entry: LogEntry, dimmed: Boolean = false, showDetail: Boolean = false, wrapText: Boolean = false) { val isHitLine = entry.text.trimStart().startsWith("Hit ", ignoreCase = true); val hasSellXau = Regex("\\b(SELL|BUY)\\s+XAUUSD\\b", RegexOption.IGNORE_CASE).containsMatchIn(entry.text); val hasSellSignalPrefix = Regex("^\\s*(SELL|BUY)\\s+[0-9]", RegexOption.IGNORE_CASE).containsMatchIn(entry.text); val isMt5SignalLine = !isHitLine && (hasSellXau || hasSellSignalPrefix); val isMt5Sell = isMt5SignalLine && (Regex("\\bSELL\\s+XAUUSD\\b", RegexOption.IGNORE_CASE).containsMatchIn(entry.text) || Regex("^\\s*SELL\\s+[0-9]", RegexOption.IGNORE_CASE).containsMatchIn(entry.text)); val isMt5Buy = isMt5SignalLine && (Regex("\\bBUY\\s+XAUUSD\\b", RegexOption.IGNORE_CASE).containsMatchIn(entry.text) || Regex("^\\s*BUY\\s+[0-9]", RegexOption.IGNORE_CASE).containsMatchIn(entry.text)); val isHitWarningTrade = entry.text.contains("SL+", ignoreCase = true) || entry.text.contains("Hit TS", ignoreCase = true) || entry.text.contains("Hit BE", ignoreCase = true); val isHitProfit = entry.text.contains("Hit TP", ignoreCase = true); val isHitLoss = !isHitWarningTrade && entry.text.contains("Hit SL", ignoreCase = true); val isFailedLine = entry.kind == "failed" || entry.text.trimStart().startsWith("Gagal ", ignoreCase = true); val iconSymbol = when { isFailedLine -> "✕"; isHitWarningTrade -> "⚠"; isHitProfit -> "✓"; isMt5Sell -> "▼"; isMt5Buy -> "▲"; isHitLoss -> "✕"; else -> "" }; val iconTint = when { isFailedLine -> AstroColors.red; isHitWarningTrade -> WaitingOrange; isHitProfit -> AstroColors.green; isMt5Sell -> AstroColors.red; isMt5Buy -> AstroColors.green; else -> AstroColors.red }; val textClean = entry.text.replace(Regex("^[\\p{So}\\p{Cn}\\s]+"), "").trim(); val isMarketClosedLine = textClean.startsWith("Market Closed", ignoreCase = true)
    // The time prefix, icon and its spacer are each skipped when empty, so an unmatched line
    // starts directly with its text. Dimming lowers every part to 0.75 alpha. When not dimmed, a
    // muted log color is raised to textStrong, so only the detail line stays muted. With wrapText
    // the text gets the remaining width through weight(1f), and the row aligns to the top so
    // wrapped lines start level with the time and icon. Without it the text sizes to its content.
    // The detail line appears only when showDetail is set and detail is non-blank, and the code is
    // appended only when non-blank: detail "timeout" with code "E1" gives "timeout · Kode: E1".
    Column(verticalArrangement = Arrangement.Top) { Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = if (wrapText) Alignment.Top else Alignment.CenterVertically) { if (entry.time.isNotBlank()) Text(text = "[${entry.time}] ", color = if (dimmed) AstroColors.textStrong.copy(alpha = .75f) else AstroColors.textStrong, fontSize = 10.sp, maxLines = 1, lineHeight = 12.sp); if (iconSymbol.isNotEmpty()) { Text(text = iconSymbol, color = if (dimmed) iconTint.copy(alpha = .75f) else iconTint, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1, lineHeight = 12.sp); Spacer(Modifier.width(3.dp)) }; if (isMarketClosedLine) { MoonIcon(if (dimmed) AstroColors.muted.copy(alpha = .75f) else AstroColors.muted); Spacer(Modifier.width(3.dp)) }; val baseColor = logColor(textClean); val finalColor = if (dimmed) baseColor.copy(alpha = .75f) else if (baseColor == AstroColors.muted) AstroColors.textStrong else baseColor; if (wrapText) { Text(text = textClean, modifier = Modifier.weight(1f), color = finalColor, fontSize = 10.sp, fontFamily = FontFamily.Monospace, overflow = TextOverflow.Ellipsis, maxLines = logLineMaxLines1061(true), lineHeight = 12.sp) } else { Text(text = textClean, color = finalColor, fontSize = 10.sp, fontFamily = FontFamily.Monospace, overflow = TextOverflow.Ellipsis, maxLines = logLineMaxLines1061(false), lineHeight = 12.sp) } }; if (showDetail && entry.detail.isNotBlank()) { Spacer(Modifier.height(1.dp)); val sub = buildString { append(entry.detail); if (entry.code.isNotBlank()) append(" · Kode: ${entry.code}") }; Text(text = sub, color = if (dimmed) AstroColors.muted.copy(alpha = .75f) else AstroColors.muted, fontSize = 9.5.sp, fontFamily = FontFamily.Monospace, overflow = TextOverflow.Ellipsis, maxLines = logLineMaxLines1061(true), lineHeight = 12.sp) } }
}
