package id.astro.trader.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.DashboardState
import id.astro.trader.ui.components.AstroCard
import id.astro.trader.ui.theme.AstroColors

// Ticker card that lists the latest log entries, newest first.
@Composable
fun LogTicker(state: DashboardState, modifier: Modifier = Modifier, fillHeight: Boolean = false, onLogClick: () -> Unit = {}) {
    // Keeps only the last four events and flips them, so events a..f show as f, e, d, c; fewer
    // than four all show, and an empty list draws no lines.
    val latest = state.tickerEvents.takeLast(4).reversed()
    AstroCard(
        modifier = modifier.then(if (fillHeight) Modifier.fillMaxSize() else Modifier.fillMaxWidth()),
        containerColor = Color(0xFF2B323B),
        cornerRadius = 8.dp,
        contentPadding = 0.dp
    ) {
        Column(Modifier.then(if (fillHeight) Modifier.fillMaxSize() else Modifier.fillMaxWidth()).padding(horizontal = 9.dp, vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // Only the header row calls onLogClick; taps on log lines don't.
            Box(Modifier.clickable(onClick = onLogClick).padding(vertical = 2.dp)) {
                Text("Log Terakhir:", color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(3.dp))
            // The second argument is false only for the first entry.
            latest.forEachIndexed { index, entry ->
                LogLine(entry, index > 0)
            }
            // With no events the loop draws nothing, so this placeholder keeps the card from
            // showing only its header.
            if (latest.isEmpty()) {
                Text("Belum ada log", color = AstroColors.mutedDim, fontSize = 10.sp, lineHeight = 12.sp)
            }
        }
    }
}
