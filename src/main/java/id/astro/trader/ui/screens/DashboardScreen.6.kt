package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.DashboardState
import id.astro.trader.data.money
import id.astro.trader.data.signedMoney
import id.astro.trader.ui.components.AstroCard
import id.astro.trader.ui.components.Sparkline
import id.astro.trader.ui.components.StaleDataBanner
import id.astro.trader.ui.theme.AstroColors
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Equity card: the equity figure, today's profit and percentage, the daily loss limit bar,
// and the deposit, withdraw and net row.
@Composable
private fun EquityCard(s: DashboardState) {
    AstroCard(padding = 11.dp) {
        Column {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column {
                    Text("Equity", color = AstroColors.muted, fontSize = 11.sp)
                    // Stale data greys out the figures so old values are not read as live.
                    Text(
                        money(s.equity, s.currency),
                        color = if (s.isDataStale) AstroColors.muted else AstroColors.textStrong,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.6).sp,
                        lineHeight = 29.sp,
                    )
                    if (s.isDataStale) {
                        StaleDataBanner(s.statusUpdatedLabel)
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("Hari Ini P/L", color = AstroColors.muted, fontSize = 11.sp)
                    Text(
                        signedMoney(s.dailyProfit, s.currency),
                        color = if (s.isDataStale) AstroColors.muted else if (s.dailyProfit >= 0) AstroColors.green else AstroColors.red,
                        fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp,
                    )
                    // Only a plus is added, because the format already prints the minus for
                    // negative values. Zero shows as "+0.00%".
                    val sign = if (s.dailyProfitPct >= 0) "+" else ""
                    Text(
                        "$sign${"%.2f".format(Locale.US, s.dailyProfitPct)}%",
                        color = AstroColors.textStrong,
                        fontSize = 10.5.sp, fontWeight = FontWeight.Medium,
                    )
                }
            }
            Spacer(Modifier.height(2.dp))
            Sparkline(
                s.equityHistory,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp),
                lineColor = Color(0x443DDC97),
                fillColor = Color.Transparent,
                showRefLine = true,
                fillAlpha = 0f,
                refValue = s.deposit?.toFloat()
            )
            Spacer(Modifier.height(1.dp))
            // A non-positive limit means there is no daily loss limit.
            val unlimited = s.dailyLossLimit <= 0.0
            // Without a limit the label shows how much was lost today instead of what remains. A
            // profit of -120 gives 120, and any profit at or above zero gives 0.
            val lossUsed = if (unlimited) (-s.dailyProfit).coerceAtLeast(0.0) else s.dailyLossUsed
            // A supplied remaining amount wins. Otherwise it is the limit plus today's profit: a
            // limit of 500 and a profit of -120 leave 380. It stays null only when there is no
            // limit and no supplied value.
            val lossRemaining = s.lossRemaining ?: if (unlimited) null else (s.dailyLossLimit + s.dailyProfit)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Batas Loss Harian", color = AstroColors.muted, fontSize = 10.5.sp)
                Text(
                    if (unlimited) "${money(lossUsed, s.currency)} / ∞"
                    else "${money(lossRemaining ?: 0.0, s.currency)} / ${money(s.dailyLossLimit, s.currency)}",
                    color = AstroColors.muted,
                    fontSize = 10.5.sp,
                )
            }
            Spacer(Modifier.height(3.dp))
            // The bar shows the share of the limit still left, clamped to 0..1. 380 of 500 gives
            // 0.76. A loss past the limit drives the remainder negative and clamps to 0, and a
            // profit above zero clamps to 1. A null remainder draws an empty bar.
            val frac = if (unlimited) 0f else ((lossRemaining ?: 0.0) / s.dailyLossLimit).coerceIn(0.0, 1.0).toFloat()
            val pct = frac * 100.0
            // Above 50% left is green, 25% to 50% is gold, and below 25% is red. With no limit the
            // bar is always grey and empty.
            val barColor = when {
                unlimited -> AstroColors.mutedDim
                pct > 50.0 -> AstroColors.green
                pct >= 25.0 -> AstroColors.gold
                else -> AstroColors.red
            }
            Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(3.dp)).background(Color(0xFF262B32))) {
                Box(Modifier.fillMaxHeight().fillMaxWidth(frac).background(barColor))
            }
            Spacer(Modifier.height(4.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "💰 Deposit: ${s.deposit?.let { money(it, s.currency) } ?: "—"}",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Text(
                    "💸 Withdraw: ${s.withdraw?.let { money(it, s.currency) } ?: "—"}",
                    modifier = Modifier.weight(1.1f),
                    color = AstroColors.gold,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // The net is green at zero or above, and white when it is absent.
                Text(
                    "📈 Net: ${s.net?.let { signedMoney(it, s.currency) } ?: "—"}",
                    modifier = Modifier.weight(1.1f),
                    color = s.net?.let { if (it >= 0) AstroColors.green else AstroColors.red } ?: Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    textAlign = TextAlign.End
                )
            }
        }
    }
}
