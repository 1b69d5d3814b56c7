package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import id.astro.trader.ui.theme.AstroColors
import java.text.DecimalFormat

@Composable
private fun HeaderPill(text: String, accent: Color) {
    Box(
        modifier = Modifier
            .height(20.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(accent.copy(alpha = 0.1f))
            .border(1.dp, accent.copy(alpha = 0.55f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = accent,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

// Seberapa jauh harga berjalan dari entry menuju SL (0..1)
private fun slFraction(state: DashboardState): Float {
    if (state.noTrade || state.entryPrice <= 0 || state.slPrice <= 0) return 0f
    if (state.closePnlSign >= 0) return 0f // P&L tidak negatif — SL belum relevan
    // BUY is measured against bid and SELL against ask, the price each side would close at.
    val livePrice = if (state.tradeSide == "BUY") state.bid else state.ask
    if (livePrice <= 0) return 0f
    // BUY example: entry 100, SL 90, bid 95 gives (100-95)/(100-90) = 0.5.
    val progress = if (state.tradeSide == "BUY") {
        (state.entryPrice - livePrice) / (state.entryPrice - state.slPrice)
    } else {
        (livePrice - state.entryPrice) / (state.slPrice - state.entryPrice)
    }
    // Clamped so a price past SL shows 1 and a price on the profit side shows 0.
    return progress.toFloat().coerceIn(0f, 1f)
}

// Seberapa jauh harga berjalan dari entry menuju TP (0..1)
private fun tpFraction(state: DashboardState): Float {
    if (state.noTrade || state.entryPrice <= 0 || state.tpPrice <= 0) return 0f
    if (state.closePnlSign <= 0) return 0f // P&L negatif/nol
    val livePrice = if (state.tradeSide == "BUY") state.bid else state.ask
    if (livePrice <= 0) return 0f
    // SELL example: entry 100, TP 80, ask 90 gives (100-90)/(100-80) = 0.5.
    val progress = if (state.tradeSide == "BUY") {
        (livePrice - state.entryPrice) / (state.tpPrice - state.entryPrice)
    } else {
        (state.entryPrice - livePrice) / (state.entryPrice - state.tpPrice)
    }
    return progress.toFloat().coerceIn(0f, 1f)
}

private fun Double.formatPrice(): String {
    val format = DecimalFormat("#,##0.00")
    val symbols = format.decimalFormatSymbols
    // Separators are forced so output does not follow the device locale, e.g. 1234.5 becomes
    // "1,234.50".
    symbols.decimalSeparator = '.'
    symbols.groupingSeparator = ','
    // decimalFormatSymbols returns a copy, so the edited symbols only apply once set back.
    format.decimalFormatSymbols = symbols
    return format.format(this)
}

@Composable
private fun TradeColumn(
    label: String,
    value: String,
    valueColor: Color,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = AstroColors.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            text = value,
            color = valueColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1
        )
    }
}
