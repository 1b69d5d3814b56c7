package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.EngineMetrics
import id.astro.trader.data.StrategyItem
import id.astro.trader.ui.components.ActivePill
import id.astro.trader.ui.components.AstroCard
import id.astro.trader.ui.icons.AstroIcons
import id.astro.trader.ui.theme.AstroColors

// StrategyListTab shows the live engine card, a count of active strategies, and one row per strategy
// with its role, description, status pill, and an editor that opens when the row is selected.
@Composable
private fun StrategyListTab(
    strategies: List<StrategyItem>,
    metrics: EngineMetrics? = null,
    powerOn: Boolean = false,
    onPowerChange: (Boolean) -> Unit = {},
    ruleName: String = "rule",
    slots: Int = 120,
    badge: Int? = null,
) {
    // Holds the backendKey of the one open editor, or null when none is open, so opening a row
    // closes any other. Rows that share a backendKey would open and close together.
    var expanded by remember { mutableStateOf<String?>(null) }

    EngineLiveCard(
        metrics = metrics,
        powerOn = powerOn,
        onPowerChange = onPowerChange,
        ruleName = ruleName,
        slots = slots,
        badge = badge,
    )
    Spacer(Modifier.height(9.dp))

    Text(
        text = run {
            // Recounted on each recomposition from the item flags. For example, 3 active out of 5
            // reads "3 of 5", and an empty list reads "0 of 0".
            val active = strategies.count { it.active }
            "$active of ${strategies.size} aktif (mengikuti tombol power)"
        },
        color = AstroColors.muted,
        fontSize = 11.sp,
        modifier = Modifier.padding(bottom = 7.dp),
    )
    AstroCard(padding = 0.dp) {
        Column(modifier = Modifier.padding(horizontal = 11.dp)) {
            strategies.forEachIndexed { idx, s ->
                // Whole row toggles the strategy's editor open or closed.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(49.dp)
                        .clickable { expanded = if (expanded == s.backendKey) null else s.backendKey },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spacer(Modifier.width(2.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = strategyAgentRole(s.name),
                            color = AstroColors.textStrong,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // description muted 11, ellipsised. Prefer the role description;
                        // fall back to the backend's, unless it merely echoes the role name.
                        val desc = strategyDescriptionByRole[strategyAgentRole(s.name)]
                            ?: s.description.takeUnless {
                                it.isBlank() || it == strategyAgentRole(s.name)
                            }
                        // desc is null when no role description exists and the backend text is
                        // blank or only repeats the role name. The row then shows just the role
                        // line.
                        if (!desc.isNullOrBlank()) {
                            Text(
                                text = desc,
                                color = AstroColors.muted,
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    if (s.active) ActivePill() else InactivePill()
                    Spacer(Modifier.width(6.dp))
                    // While its editor is open, the chevron moves 2dp to the right to mark the
                    // open row. It is decorative, so it has no content description.
                    Icon(
                        imageVector = AstroIcons.chevronRight,
                        contentDescription = null,
                        modifier = Modifier
                            .size(13.dp)
                            .then(if (expanded == s.backendKey) Modifier.padding(start = 2.dp) else Modifier),
                        tint = AstroColors.mutedDim,
                    )
                }
                // The editor is drawn inside the same card column, right under its row, so it
                // pushes the later rows and their dividers down.
                if (expanded == s.backendKey) {
                    StrategyEditorCard(s, metrics = metrics)
                }
                // Dividers go only between rows, never after the last one. An empty list has
                // lastIndex -1, so it draws no rows and no dividers.
                if (idx != strategies.lastIndex) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(Color(0xFF2A3038)),
                    )
                }
            }
        }
    }
}
