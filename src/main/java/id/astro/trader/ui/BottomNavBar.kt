/*
 * Draws the bottom tab bar from NavTab.entries and reports taps through onSelect. It keeps no
 * selection of its own, so the highlight moves only when the caller passes a new selected tab.
 */
package id.astro.trader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.NavTab
import id.astro.trader.ui.theme.AstroColors

/** Tab bar of the five [NavTab]s; the selected one is shown in gold. */
@Composable
fun BottomNavBar(selected: NavTab, onSelect: (NavTab) -> Unit) {
    // The background is applied before navigationBarsPadding, so the bar colour also fills the
    // system navigation area while the tabs sit above it.
    Row(Modifier.fillMaxWidth().background(AstroColors.NavBg).navigationBarsPadding()) {
        // Each cell has weight 1f, so the entries share the width equally. Because clickable comes
        // before padding, the padded area is part of the tap target.
        NavTab.entries.forEach { tab ->
            Box(
                Modifier.weight(1f).clickable { onSelect(tab) }.padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    tab.title,
                    color = if (tab == selected) AstroColors.Gold else AstroColors.Muted,
                    fontSize = 11.sp,
                    fontWeight = if (tab == selected) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}
