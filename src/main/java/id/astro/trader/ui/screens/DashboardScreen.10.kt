package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.DashboardState
import id.astro.trader.data.signedMoney
import id.astro.trader.ui.components.AstroCard
import id.astro.trader.ui.icons.AstroIcons
import id.astro.trader.ui.theme.AstroColors
import kotlin.math.abs

private val BeSilver = Color(0xFFC0C6CF)

/**
 * Trade card for the open position. Action buttons report through onTradeAction with an action
 * key, a toast message and, for toggles, the requested new state.
 */
@Composable
private fun OpenPositionCard(
    state: DashboardState,
    onTradeAction: (action: String, confirmMessage: String, enabled: Boolean?) -> Unit,
    onOpenChart: () -> Unit,
) {
    // The border follows closePnlSign only while a trade is open. A zero sign keeps the neutral
    // border.
    val cardBorder = when {
        state.noTrade -> AstroColors.Border
        state.closePnlSign > 0 -> Color(0xFF2F7C5B)
        state.closePnlSign < 0 -> Color(0xFF7C343C)
        else -> AstroColors.Border
    }
    AstroCard(borderColor = cardBorder, borderWidth = 0.5.dp, contentPadding = 11.dp) {
        Column {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Posisi Terbuka",
                    color = AstroColors.TextStrong,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.weight(1f))
                if (state.noTrade) {
                    if (state.cooldownRemainingSec > 0) {
                        // Converts the remaining seconds to minutes and seconds, e.g. 125 becomes
                        // 02:05. Minutes are not wrapped into hours, so 3725 shows as 62:05.
                        val mm = state.cooldownRemainingSec / 60
                        val ss = state.cooldownRemainingSec % 60
                        // Locale.US keeps the digits ASCII whatever the device locale is.
                        HeaderPill("Cooldown ${String.format(java.util.Locale.US, "%02d:%02d", mm, ss)}", AstroColors.Muted)
                        Spacer(Modifier.width(4.dp))
                    }
                    HeaderPill("No Trade", AstroColors.Muted)
                } else {
                    // Any side other than exactly "BUY", including an empty one, gets the sell
                    // colour.
                    val sideColor = if (state.tradeSide == "BUY") AstroColors.Green else AstroColors.Red
                    HeaderPill(
                        buildString {
                            append(state.tradeSide)
                            if (state.tradeStrategy.isNotBlank()) append(" - ").append(state.tradeStrategy)
                        },
                        sideColor,
                    )
                    Spacer(Modifier.width(4.dp))
                    HeaderPill("M5 ${state.candleCountdown}", AstroColors.Gold)
                }
                Spacer(Modifier.width(6.dp))
                Text(state.tradeSymbol, color = AstroColors.TextStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(4.dp))
            Column {
                Text("Floating PnL:", color = AstroColors.Muted, fontSize = 10.5.sp)
                // A missing PnL on an open trade is shown as zero, not as a dash.
                val pnlText = if (state.noTrade) "-" else signedMoney(state.tradePnl ?: 0.0, state.currency)
                // Stale data mutes the colour whatever the sign. A PnL of exactly zero counts as
                // green.
                val pnlColor = when {
                    state.noTrade || state.isDataStale -> AstroColors.Muted
                    (state.tradePnl ?: 0.0) >= 0.0 -> AstroColors.Green
                    else -> AstroColors.Red
                }
                Text(pnlText, color = pnlColor, fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp)
            }

            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A zero or negative quote means no price yet and shows as "--".
                TradeColumn("Ask", if (state.ask > 0) formatPrice(state.ask) else "--", AstroColors.Red, Modifier.weight(0.95f))
                TradeColumn("Bid", if (state.bid > 0) formatPrice(state.bid) else "--", AstroColors.Green, Modifier.weight(0.95f))
                TradeColumn("Entry", state.entry, AstroColors.TextStrong, Modifier.weight(1.0f))
                TradeColumn("Lot", state.lot, AstroColors.TextStrong, Modifier.weight(0.56f))
                TradeProgressColumn("SL", state.sl, slFraction(state), AstroColors.Red, Modifier.weight(1.28f), 5.dp)
                TradeProgressColumn("TP", state.tp, tpFraction(state), AstroColors.Green, Modifier.weight(1.28f))
            }

            // The guardian row and its spacer appear only when guardian data is present.
            state.guardian?.let {
                Spacer(Modifier.height(6.dp))
                GuardianRow(it, state.currency)
            }

            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both prices must be positive, so an unset zero never counts as close to entry.
                TradeButton(
                    "Breakeven",
                    modifier = Modifier.weight(1f),
                    enabled = !state.noTrade && !state.tradeBusy,
                    active = state.beEnabled,
                    color = BeSilver,
                    brush = SilverGradient,
                    // Highlighted once the stop loss sits within 0.6 of the entry price
                    highlighted = !state.noTrade && state.beEnabled && state.entryPrice > 0 && state.slPrice > 0 &&
                        abs(state.slPrice - state.entryPrice) < 0.60,
                    visible = !state.noTrade,
                ) {
                    // Passes the opposite of the current flag, so one tap asks to turn breakeven
                    // off when it is on and on when it is off.
                    onTradeAction("sl-be", "Breakeven dikirim", !state.beEnabled)
                }
                TradeButton(
                    "Trailing Stop",
                    modifier = Modifier.weight(1.18f),
                    enabled = !state.noTrade && !state.tradeBusy,
                    active = state.trailingEnabled,
                    color = AstroColors.Gold,
                    brush = GoldGradient,
                    highlighted = !state.noTrade && state.trailingEnabled && state.trailingTriggered,
                    visible = !state.noTrade,
                ) {
                    // Like breakeven, this requests the inverted trailing state rather than the
                    // current one.
                    onTradeAction("trailing", "Trailing Stop dikirim", !state.trailingEnabled)
                }
                // The chart button stays clickable even when there is no trade.
                Box(
                    modifier = Modifier
                        .width(37.dp)
                        .height(34.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(Color(0xFFFFFFFF))
                        .clickable { onOpenChart() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        AstroIcons.CandleChart,
                        contentDescription = "Chart",
                        modifier = Modifier.size(23.dp),
                        tint = Color.Unspecified,
                    )
                }
                TradeButton(
                    "Tutup Order",
                    modifier = Modifier.weight(1.1f),
                    enabled = !state.noTrade && !state.tradeBusy,
                    color = AstroColors.Red,
                    fixedTextColor = when {
                        state.noTrade -> null
                        state.closePnlSign > 0 -> AstroColors.Green
                        state.closePnlSign < 0 -> AstroColors.Red
                        else -> null
                    },
                ) {
                    // Closing is not a toggle, so no target state is sent.
                    onTradeAction("close", "Tutup order dikirim", null)
                }
            }
        }
    }
}
