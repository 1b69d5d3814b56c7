package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.ui.theme.AstroColors

// Small rounded label reading "INACTIVE / OFF" on a dark background.
@Composable
private fun InactivePill() {
    // Modifier order matters here: clip comes before background so the dark fill takes the rounded
    // shape, and padding comes after so the fill extends around the text.
    Box(
        Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0xFF24282E))
            .padding(horizontal = 7.dp, vertical = 3.dp)
    ) {
        Text("INACTIVE / OFF", color = AstroColors.muted, fontSize = 8.5.sp, fontWeight = FontWeight.Bold)
    }
}
