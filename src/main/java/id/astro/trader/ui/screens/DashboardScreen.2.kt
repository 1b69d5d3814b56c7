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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.ui.icons.AstroIcons
import id.astro.trader.ui.theme.AstroColors

// Header row: robot sized to the text column, title with gradient underline,
// shimmering subtitle and the start/stop button.
@Composable
private fun DashboardHeader(
    title: String,
    subtitle: String,
    onTogglePower: () -> Unit,
    isPrimed: Boolean
) {
    // Starts at zero until the text column is first measured. onSizeChanged then writes the real
    // height, and that recomposes the row so the robot matches the column.
    var headerHeight by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current
    // Until that first measurement, the robot falls back to 44 dp tall.
    val robotSizeDp = if (headerHeight > 0.dp) headerHeight.value else 44f
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // The width is 72% of the height, so a 44 dp tall robot is about 31.7 dp wide.
        HeaderRobot(modifier = Modifier.height(robotSizeDp.dp).width((robotSizeDp * 0.72f).dp))
        Spacer(Modifier.width(8.dp))
        // Takes the width left after the robot, both spacers and the 38 dp button. Its measured
        // pixel height is converted to dp with the current density.
        Column(
            modifier = Modifier
                .weight(1f)
                .onSizeChanged { size ->
                    headerHeight = with(density) { size.height.toDp() }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier.drawBehind {
                    // The 2 dp stroke is centred 2 dp above the box bottom, so it lies under the
                    // title. It fades out at both ends through the transparent stops.
                    drawLine(
                        brush = Brush.horizontalGradient(
                            listOf(Color.Transparent, AstroColors.Cyan, AstroColors.Purple, AstroColors.Cyan, Color.Transparent)
                        ),
                        start = Offset(0f, size.height - 2.dp.toPx()),
                        end = Offset(size.width, size.height - 2.dp.toPx()),
                        strokeWidth = 2.dp.toPx()
                    )
                },
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    title,
                    color = AstroColors.Cyan,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.3).sp,
                    style = TextStyle(fontFamily = FontFamily.SansSerif)
                )
            }
            Spacer(Modifier.height(2.dp))
            ShimmerSubtitle(subtitle)
        }
        Spacer(Modifier.width(10.dp))
        // The button is green while primed and red otherwise. While primed, the icon label reads
        // "Stop Bot".
        val btnBrush = if (isPrimed) {
            Brush.verticalGradient(listOf(Color(0xFF50E0A7), AstroColors.Green))
        } else {
            Brush.verticalGradient(listOf(Color(0xFFEF4444), Color(0xFFB91C1C)))
        }
        Box(
            modifier = Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(btnBrush).clickable(onClick = onTogglePower),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = AstroIcons.Power,
                contentDescription = if (isPrimed) "Stop Bot" else "Start Bot",
                modifier = Modifier.size(21.dp),
                tint = Color.White
            )
        }
    }
}
