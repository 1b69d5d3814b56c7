package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.StrategyItem
import id.astro.trader.ui.components.AstroToggle
import id.astro.trader.ui.theme.AstroColors

// ── Cheva per-strategy sections (enable toggles + ADX gate) ──────────────

private val chevaStrategyOrder = listOf("breakout", "pullback", "meanrev", "retest", "emabounce", "orderblock")

/**
 * Renders one editable section per strategy: header with the on/off toggle,
 * then that strategy's parameter rows (disabled-looking + locked when off).
 * Followed by the shared ADX gate params.
 */
@Composable
private fun ChevaStrategySections(
    item: StrategyItem,
    editedValues: Map<String, String>,
    onConfigChanged: (String, String) -> Unit
) {
    for (sid in chevaStrategyOrder) {
        val switchKey = "${sid}_enabled"
        // A pending edit wins over the stored config, so the toggle shows unsaved changes.
        val raw = editedValues[switchKey]
            ?: item.config.firstOrNull { it.first == switchKey }?.second
        // With no value in either the edits or the config, a strategy counts as enabled; "true"
        // matches in any case, and any other value means off.
        val enabled = raw?.equals("true", true) ?: true

        // The switch key is removed so the toggle isn't also shown as a parameter row.
        val params = chevaParamsFor(sid, item.config).filter { it.first != switchKey }

        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(7.dp)).background(Color(0xFF0D1116)).padding(horizontal = 9.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Header: name + toggle
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(chevaStrategyLabels[sid] ?: sid, color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                AstroToggle(enabled, { onConfigChanged(switchKey, if (it) "true" else "false") })
            }

            // Parameter rows — dimmed and read-only when the strategy is off
            if (params.isNotEmpty()) {
                Column(Modifier.alpha(if (enabled) 1f else 0.45f)) {
                    // While the strategy is off, parameter edits are dropped here; the alpha only
                    // dims the rows, and the toggle above stays live.
                    val editFn: (String, String) -> Unit = { k, v -> if (enabled) onConfigChanged(k, v) }
                    // Two parameters per row; an odd count leaves one alone on the last row.
                    params.chunked(2).forEach { row -> EditableParamRow(row, editedValues, editFn) }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
    }

    // ── Shared ADX gate params ──
    val shared = chevaSharedParams(item.config)
    if (shared.isNotEmpty()) {
        Text("ADX GATE", color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(5.dp))
        // Shared gate params stay editable whatever the strategy toggles are.
        shared.chunked(2).forEach { row -> EditableParamRow(row, editedValues) { k, v -> onConfigChanged(k, v) } }
    }
}
