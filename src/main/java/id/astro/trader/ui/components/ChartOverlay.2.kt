package id.astro.trader.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.AgentOverlay
import id.astro.trader.data.StrategyLegendItem
import id.astro.trader.ui.theme.AstroColors

/**
 * Shows a compact legend over the chart. Tapping a strategy label passes its item to onSelect.
 */
@Composable
private fun StrategyLegendInChart(
    overlay: AgentOverlay,
    onSelect: (StrategyLegendItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val strategies = overlay.technical.strategies
    // With no strategies, no legend box is drawn at all, rather than an empty panel.
    if (strategies.isEmpty()) return
    // Counted once before the loop, since only the orderblock row uses it.
    val obZoneCount = overlay.technical.effectiveObZones().size
    Column(
        modifier = modifier
            .padding(start = 6.dp, top = 28.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xCC05080D))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        strategies.forEach { item ->
            Row(
                modifier = Modifier.heightIn(min = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 96dp label column keeps the colons aligned across rows. Only this
                // label area is clickable, not the whole row.
                Box(
                    modifier = Modifier
                        .width(96.dp)
                        .clickable { onSelect(item) }
                        .padding(horizontal = 2.dp, vertical = 2.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        text = item.label.ifBlank { item.id },
                        color = strategyTitleColor(item.id),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    ":",
                    color = AstroColors.muted,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(3.dp))
                // When the short text is blank, the waiting text is shown instead.
                val base = item.short.ifBlank { item.waiting }
                // The id is trimmed and lowercased before the check, so " OrderBlock " also gets
                // the zone-count suffix; every other strategy gets none.
                val suffix =
                    if (item.id.trim().lowercase() == "orderblock") obLegendCountSuffix(obZoneCount) else ""
                val cell = base + suffix
                // Direction matching is case-sensitive: only exact "BUY" or "SELL" draw an arrow,
                // so "buy" shows none.
                val dirMark = when (item.direction) {
                    "BUY" -> " ▲"
                    "SELL" -> " ▼"
                    else -> ""
                }
                // Weight with fill = false lets this cell shrink and ellipsize in a narrow row, so
                // the direction arrow after it keeps its room instead of being pushed out.
                Text(
                    text = cell,
                    modifier = Modifier.weight(1f, fill = false),
                    color = AstroColors.text,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                if (dirMark.isNotBlank()) {
                    Text(
                        dirMark,
                        color = if (item.direction == "BUY") AstroColors.green else AstroColors.red,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
