package id.astro.trader.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.ui.theme.AstroColors

// Shows a label and a value side by side.
@Composable
private fun EngineLiveRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight makes the label fill the spare width, which keeps the value at the right edge.
        Text(label, color = AstroColors.muted, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
        Text(
            value,
            color = AstroColors.textStrong,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Maps an agent name to its role; unknown names are returned unchanged.
private fun strategyAgentRole(name: String): String {
    // Keys in strategyAgentRoleByName must be trimmed and lowercase to match, since " Scout " is
    // looked up as "scout".
    val t = name.trim().lowercase()
    // The fallback is the name as passed, not the normalized key.
    return strategyAgentRoleByName[t] ?: name
}
