package id.astro.trader.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.GuardianStatus
import id.astro.trader.data.formatR
import id.astro.trader.data.signedMoney
import id.astro.trader.ui.theme.AstroColors

/** Teks badge penjaga posisi dari kontrak data (state "Aman"/"Berisiko"/"Terancam"/"nonaktif"). */
fun guardianBadgeText1061(guardian: GuardianStatus?): String? =
    guardian?.let {
        // Any state outside the four known strings still yields a badge, "Menunggu data", rather
        // than null.
        when (it.state) {
            "Aman" -> "Aman"
            "Berisiko" -> "Berisiko"
            "Terancam" -> "Terancam"
            "nonaktif" -> "Nonaktif"
            else -> "Menunggu data"
        }
    }

/** Warna badge: emas = warn, merah = danger, abu = neutral. */
fun guardianBadgeTone1061(guardian: GuardianStatus?): String? =
    guardian?.let {
        when (it.state) {
            "Terancam" -> "warn"
            "Berisiko" -> "danger"
            else -> "neutral"
        }
    }

/** Saat AI mati, tegaskan “tidak ada tindakan otomatis” kalau alasan kosong. */
fun guardianReason1061(guardian: GuardianStatus?): String? =
    guardian?.let {
        if (it.state == "nonaktif") {
            // Only the "nonaktif" state replaces a blank reason with a fixed notice. Other states
            // keep a blank reason as empty text, which GuardianRow then skips.
            it.reason.ifBlank { "AI mati — tidak ada tindakan otomatis. Tombol manual tetap aktif." }
        } else {
            it.reason.ifBlank { "" }
        }
    }

/** Angka jarak ke SL dan progres dalam R. null kalau data kurang. */
fun guardianNumbers1061(guardian: GuardianStatus?): String? =
    guardian?.let {
        // A part is added only when its value is non-null. If both are null, the joined string is
        // empty and takeIf turns it into null, so no numbers line is drawn.
        buildList {
            it.progressR?.let { r -> add("Progress ${formatR(r)}R") }
            it.distSlR?.let { r -> add("Jarak SL ${formatR(r)}R") }
        }.joinToString(" · ").takeIf { s -> s.isNotBlank() }
    }

/** Baris Penjaga: badge + P/L mengambang + alasan + angka + tindakan terakhir (kalau ada). */
@Composable
private fun GuardianRow(status: GuardianStatus, s: String) {
    // Both helpers return null only for a null guardian, and the status here is non-null, so this
    // early return does not fire for unknown states.
    val badge = guardianBadgeText1061(status) ?: return
    val tone = guardianBadgeTone1061(status)
    val color = when (tone) {
        "warn" -> AstroColors.gold
        "danger" -> AstroColors.red
        else -> AstroColors.muted
    }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            HeaderPill("Penjaga Posisi: $badge", color)
            Spacer(Modifier.width(6.dp))
            // A floating P/L of exactly zero counts as non-negative and is shown green.
            status.floatingUsd?.let { float ->
                Text(
                    signedMoney(float, s),
                    color = if (float >= 0) AstroColors.green else AstroColors.red,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        guardianReason1061(status)?.takeIf { it.isNotBlank() }?.let { reason ->
            Spacer(Modifier.height(2.dp))
            Text(
                reason,
                color = AstroColors.muted,
                fontSize = 10.5.sp,
                lineHeight = 13.sp,
            )
        }
        guardianNumbers1061(status)?.let { numbers ->
            Text(numbers, color = AstroColors.muted, fontSize = 10.5.sp, lineHeight = 13.sp)
        }
        // A blank lastAction is hidden, the same as a missing one.
        status.lastAction?.takeIf { it.isNotBlank() }?.let { action ->
            Text(
                "Tindakan terakhir: $action",
                color = AstroColors.muted,
                fontSize = 10.5.sp,
                lineHeight = 13.sp,
            )
        }
    }
}
