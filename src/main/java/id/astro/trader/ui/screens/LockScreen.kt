/*
 * Shows a full-screen PIN lock: four dots show how many digits are entered, a 3x4 keypad edits a
 * local PIN string, and a full PIN goes to onUnlock, whose Boolean decides whether the error state
 * is set. The pin and error states are shared by the dot row, the error line and the key handlers.
 * After every submission the PIN is cleared, whether it was accepted or rejected.
 */
package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.astro.trader.ui.theme.AstroColors

/**
 * Lockscreen PIN 4 digit dengan keypad numerik sendiri.
 * Verifikasi PIN dilakukan di [onUnlock].
 */
@Composable
fun LockScreen(
    name: String = "",
    onUnlock: (String) -> Boolean
) {
    // Holds zero to four typed digits; remember keeps it across recompositions only, so it starts
    // empty again whenever the composable leaves and re-enters composition.
    var pin by remember { mutableStateOf("") }
    // Set by a rejected submission and cleared by any digit or backspace press; it turns every dot
    // border red and shows the message below.
    var error by remember { mutableStateOf(false) }
    val greenBorder = AstroColors.Green
    val redBorder = AstroColors.Red

    // Runs only when exactly four digits are present, so shorter input is ignored. The PIN is
    // cleared on both outcomes and only the error flag differs. For example, if "1234" is
    // rejected, the PIN becomes "" and error becomes true.
    fun submit() {
        if (pin.length == 4) {
            if (onUnlock(pin)) {
                pin = ""
                error = false
            } else {
                error = true
                pin = ""
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF05070D))
            .padding(horizontal = 28.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(60.dp))

        // Judul
        Text(
            "ASTRo Trader",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (name.isBlank()) "Masukkan PIN 4 digit" else "Halo, $name — masukkan PIN 4 digit",
            color = AstroColors.Muted,
            fontSize = 13.sp
        )

        Spacer(Modifier.height(28.dp))

        // Indikator 4 digit
        Row(
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A dot is filled when its index is below the PIN length, so a PIN of "12" fills dots
            // 0 and 1 and leaves dots 2 and 3 hollow.
            repeat(4) { index ->
                val filled = index < pin.length
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(if (filled) greenBorder else Color.Transparent)
                        .border(2.dp, if (error) redBorder else greenBorder, CircleShape)
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // Pesan error
        Box(modifier = Modifier.height(22.dp), contentAlignment = Alignment.Center) {
            if (error) {
                Text("PIN salah, coba lagi.", color = redBorder, fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(36.dp))

        // Keypad numerik
        val keys = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("Ok", "0", "⌫")
        )
        keys.forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { key ->
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF12161D))
                            .border(1.dp, Color(0xFF2B323B), CircleShape)
                            .clickable {
                                // The label string itself picks the action, so renaming a key's
                                // text also changes its behaviour.
                                when (key) {
                                    "Ok" -> submit()
                                    "⌫" -> { error = false; pin = pin.dropLast(1) }
                                    else -> {
                                        error = false
                                        // Presses after the fourth digit are ignored, and adding
                                        // the fourth digit submits at once without waiting for Ok.
                                        if (pin.length < 4) {
                                            pin += key
                                            if (pin.length == 4) submit()
                                        }
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(key, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
            // Added after every keypad row, including the last one, before the flexible gap.
            Spacer(Modifier.height(14.dp))
        }

        // Takes up all remaining column height, which pushes the footer text to the bottom of the
        // screen.
        Spacer(Modifier.weight(1f))
        Text(
            "Lockscreen aktif — PIN tersimpan di perangkat ini.",
            color = AstroColors.MutedDim,
            fontSize = 10.5.sp
        )
    }
}
