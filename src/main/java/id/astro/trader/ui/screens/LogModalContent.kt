package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.astro.trader.data.LogEntry
import id.astro.trader.ui.theme.AstroColors

/**
 * Both MutableState values are written during layout. The scroll and visible fractions are only
 * read here, not computed.
 */
private class LogModalContent(
    private val logViewportPx: MutableState<Int>,
    private val logScroll: ScrollState,
    private val logScrollFraction: Float,
    private val logVisibleFraction: Float,
    private val logContentPx: MutableState<Int>,
    private val transactions: List<LogEntry>,
    private val processes: List<LogEntry>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            Box(
                Modifier
                    .fillMaxWidth()
                    .onSizeChanged { logViewportPx.value = it.height },
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(logScroll)
                        .onSizeChanged { logContentPx.value = it.height }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "Transaksi",
                        color = AstroColors.Gold,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(6.dp))
                    if (transactions.isEmpty()) {
                        Text(
                            "Belum ada transaksi",
                            color = AstroColors.MutedDim,
                            fontSize = 10.sp,
                            lineHeight = 12.sp
                        )
                    } else {
                        // asReversed shows the last list entry first without copying the list.
                        // Only transactions are colored.
                        transactions.asReversed().forEachIndexed { index, entry ->
                            LogLine(entry, showDivider = index > 0, colored = true, compact = true)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Proses Agen",
                        color = AstroColors.Gold,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(6.dp))
                    if (processes.isEmpty()) {
                        Text(
                            "Belum ada proses agen",
                            color = AstroColors.MutedDim,
                            fontSize = 10.sp,
                            lineHeight = 12.sp
                        )
                    } else {
                        // Agent processes keep list order, unlike transactions.
                        processes.forEachIndexed { index, entry ->
                            LogLine(entry, showDivider = index > 0, compact = true)
                        }
                    }
                }
                // A maxValue of 0 means the content fits in the viewport, so no indicator is
                // drawn.
                if (logScroll.maxValue > 0) {
                    // Scroll indicator: the thumb sits between two weighted spacers
                    val trackFraction = 1f - logVisibleFraction
                    // Example: with visible 0.25 and scroll 0.5, the track is 0.75, so top is
                    // 0.375 and bottom is 0.375. The three weights then sum to 1.
                    val top = (logScrollFraction * trackFraction).coerceIn(0f, 1f)
                    val bottom = (trackFraction - top).coerceIn(0f, 1f)
                    Column(
                        Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                            .width(4.dp)
                            .padding(vertical = 8.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(Color(0xFF2B323B)),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A weight of zero or less makes Compose throw, so each weight has a small
                        // floor. At the top of the scroll, top is 0 and the first spacer still
                        // needs a positive weight.
                        Spacer(Modifier.weight(top.coerceAtLeast(0.001f)))
                        Box(
                            Modifier
                                .weight(logVisibleFraction.coerceAtLeast(0.001f))
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(2.dp))
                                .background(AstroColors.MutedDim)
                        )
                        Spacer(Modifier.weight(bottom.coerceAtLeast(0.001f)))
                    }
                }
            }
    }
}
