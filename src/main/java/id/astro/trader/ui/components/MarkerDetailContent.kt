package id.astro.trader.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.MarkerDetail
import id.astro.trader.data.signedMoney
import id.astro.trader.ui.theme.AstroColors
import java.util.Locale

@Composable
internal fun MarkerDetailContent(loading: Boolean, detail: MarkerDetail?) {
    // The scroll sits outside the padding, so the padding scrolls along with the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            when {
                // A detail that is already present keeps showing while a reload runs. The loading
                // text appears only when there is nothing to show yet.
                loading && detail == null -> Text(
                    "Memuat detail transaksi…",
                    color = AstroColors.muted, fontSize = 11.5.sp, lineHeight = 16.sp,
                )
                // Reached only when loading has finished and no detail came back, so this is
                // treated as a failed fetch.
                detail == null -> Text(
                    "Detail transaksi tidak dapat dimuat — periksa koneksi lalu ketuk dot lagi.",
                    color = AstroColors.muted, fontSize = 11.5.sp, lineHeight = 16.sp,
                )
                !detail.found -> Text(
                    detail.note.ifBlank { "Transaksi tidak ditemukan di riwayat akun ini." },
                    color = AstroColors.muted, fontSize = 11.5.sp, lineHeight = 16.sp,
                )
                else -> {
                    Text("Transaksi", color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    MarkerDetailRow("Arah", detail.side.ifBlank { "-" })
                    // This falls back to the raw strategy, which can itself be blank. Unlike the
                    // other rows, it has no "-" default.
                    MarkerDetailRow("Strategi", detail.strategyLabel.ifBlank { detail.strategy })
                    MarkerDetailRow("Entry", detail.entry?.let { fmt(it) } ?: "-")
                    MarkerDetailRow("Stop loss", detail.stopLoss?.let { fmt(it) } ?: "-")
                    MarkerDetailRow("Take profit", detail.takeProfit?.let { fmt(it) } ?: "-")
                    MarkerDetailRow(
                        "Lot",
                        detail.lot?.let { String.format(Locale.US, "%.2f", it) } ?: "-",
                    )
                    MarkerDetailRow("Waktu buka", detail.openTime.ifBlank { "-" })
                    Spacer(Modifier.height(10.dp))
                    Text("Hasil", color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    // Only the exact strings "open" and "closed" get a result section. Any other
                    // status, blank included, falls through to the note text below.
                    when (detail.status) {
                        "open" -> {
                            MarkerDetailRow("Status", "Masih terbuka")
                            MarkerDetailRow("Harga kini", detail.currentPrice?.let { fmt(it) } ?: "-")
                            val pnl = detail.floatingPnl
                            MarkerDetailRow(
                                "Floating P/L",
                                pnl?.let { it.signedMoney(detail.currency) } ?: "-",
                                color = when {
                                    // A missing P/L and an exact zero both use the neutral text
                                    // colour. Only a strict sign picks green or red.
                                    pnl == null -> AstroColors.text
                                    pnl > 0 -> AstroColors.green
                                    pnl < 0 -> AstroColors.red
                                    else -> AstroColors.text
                                },
                            )
                        }
                        "closed" -> {
                            MarkerDetailRow("Harga tutup", detail.exitPrice?.let { fmt(it) } ?: "-")
                            MarkerDetailRow("Waktu tutup", detail.closeTime.ifBlank { "-" })
                            val pnl = detail.pnl
                            MarkerDetailRow(
                                "P/L ${detail.outcome}".trim(),
                                pnl?.let { it.signedMoney(detail.currency) } ?: "-",
                                color = when {
                                    pnl == null -> AstroColors.text
                                    pnl > 0 -> AstroColors.green
                                    pnl < 0 -> AstroColors.red
                                    else -> AstroColors.text
                                },
                            )
                            MarkerDetailRow("Alasan tutup", detail.closeReason.ifBlank { "-" })
                            // Left out when blank, so no empty line is added under the close
                            // reason.
                            if (detail.closeReasonNote.isNotBlank()) {
                                Text(
                                    detail.closeReasonNote,
                                    color = AstroColors.muted,
                                    fontSize = 11.5.sp,
                                    lineHeight = 16.sp,
                                )
                            }
                        }
                        else -> Text(
                            detail.note.ifBlank { "Status tutup tidak dapat diperiksa saat ini." },
                            color = AstroColors.muted,
                            fontSize = 11.5.sp,
                            lineHeight = 16.sp,
                        )
                    }
                }
            }
        }
    }
}
