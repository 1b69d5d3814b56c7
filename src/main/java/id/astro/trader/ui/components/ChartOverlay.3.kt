package id.astro.trader.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import id.astro.trader.data.MarkerDetail
import id.astro.trader.data.StrategyLegendItem
import id.astro.trader.ui.theme.AstroColors

@Composable
private fun StrategyDetailDialog(item: StrategyLegendItem, onDismiss: () -> Unit) {
    val det = item.detail
    Dialog(onDismissRequest = onDismiss) {
        ModalBox(
            title = item.label.ifBlank { item.id },
            accent = strategyTitleColor(item.id),
            subtitle = when {
                // Any state other than these two, including unknown ones, reads as waiting.
                item.state == "signal" -> "Sinyal ${item.direction}"
                item.state == "disabled" -> "Nonaktif"
                else -> "Menunggu"
            },
            onDismiss = onDismiss,
        ) {
            StrategyDetailBody(item, det)
        }
    }
}

@Composable
private fun MarkerDetailDialog(detail: MarkerDetail?, loading: Boolean, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        val title = when {
            // The fallback title is used while loading with nothing yet, or when there is no
            // detail. A blank side leaves only the label, and a blank label falls back to the
            // strategy id.
            !loading || detail != null -> detail?.let {
                if (it.side.isNotBlank()) "${it.side} · ${it.strategyLabel.ifBlank { it.strategy }}"
                else it.strategyLabel.ifBlank { it.strategy }
            } ?: "Detail transaksi"
            else -> "Detail transaksi"
        }
        // Side matches only exact "BUY" or "SELL"; anything else uses the strategy colour.
        val accent = when {
            detail?.side == "BUY" -> AstroColors.green
            detail?.side == "SELL" -> AstroColors.red
            else -> strategyTitleColor(detail?.strategy ?: "")
        }
        // Order matters: a detail already held while reloading shows its status, not "Memuat…". A
        // null detail after loading means the load failed, and found is checked before status.
        val subtitle = when {
            loading && detail == null -> "Memuat…"
            detail == null -> "Tidak dapat dimuat"
            !detail.found -> "Tidak ditemukan"
            detail.status == "open" -> "Masih terbuka"
            // A blank reason falls back to "Ditutup" and the outcome is added only when non-blank,
            // e.g. reason "TP" with outcome "win" gives "Tertutup · TP · win".
            detail.status == "closed" -> "Tertutup · " +
                detail.closeReason.ifBlank { "Ditutup" } +
                detail.outcome.ifBlank { "" }.let { o -> if (o.isNotBlank()) " · $o" else "" }
            else -> "Status belum dapat dipastikan"
        }
        ModalBox(title, accent, subtitle, onDismiss) {
            MarkerDetailBody(loading, detail)
        }
    }
}

/** Satu baris label–nilai; nilai boleh diwarnai. */
@Composable
private fun MarkerDetailRow(label: String, value: String, color: Color = AstroColors.text) {
    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the leftover width, so the value sits at the right edge.
        Text(label, color = AstroColors.muted, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
        Text(value, color = color, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
    }
}
