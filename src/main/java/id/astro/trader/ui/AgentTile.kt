/*
 * Draws a clickable card for one agent, with its outline, top band and name all tinted by the
 * color agentColor returns for that name. Below the band, the name and role sit on the left and a
 * verdict mark on the right. The verdict string picks both the mark and its color.
 */
package id.astro.trader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.ui.theme.Card
import id.astro.trader.ui.theme.Green
import id.astro.trader.ui.theme.Red
import id.astro.trader.ui.theme.TextPrimary
import id.astro.trader.ui.theme.TextSecondary
import id.astro.trader.ui.theme.agentColor

@Composable
fun AgentTile(
    name: String,
    role: String,
    verdict: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Computed once and reused for the border, the header band and the name text, so all three
    // always match.
    val ac = agentColor(name)
    // Clipping comes before background and clickable, so both the fill and the click ripple stay
    // inside the 10dp rounded corners the border also uses.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Card)
            .border(1.dp, ac, RoundedCornerShape(10.dp))
            .clickable { onClick() }
    ) {
        Column(Modifier.fillMaxWidth()) {
            // header band in the agent's color
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(22.dp)
                    .clip(AgentBandShape())
                    .background(ac)
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Weight 1f gives this column all the width the verdict mark leaves free, which
                // pins the mark to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(name, color = ac, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(role, color = TextPrimary, fontSize = 12.sp)
                }
                // Matching is exact and case-sensitive: only "agree" gives a green check and only
                // "reject" a red cross, while null or any other value, such as "Agree", shows a
                // grey ellipsis.
                Text(
                    if (verdict == "agree") "\u2713" else if (verdict == "reject") "\u2715" else "\u2026",
                    color = if (verdict == "agree") Green else if (verdict == "reject") Red else TextSecondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

// Header band: only the top corners are rounded, like the tile.
private fun AgentBandShape(): Shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)
