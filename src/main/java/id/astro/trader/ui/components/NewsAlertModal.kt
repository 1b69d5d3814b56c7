package id.astro.trader.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import id.astro.trader.data.NewsItem
import id.astro.trader.data.brokerTzLabel
import id.astro.trader.ui.theme.AstroColors
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

// Peringatan H-10 menit untuk berita High Impact berikutnya.

private const val NEWS_ALERT_BEFORE_MINUTES = 10L
private const val NEWS_ALERT_POLL_MS = 60_000L

private val BROKER_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEEE, dd MMM yyyy HH:mm", Locale.forLanguageTag("id-ID"))

/** Parse ISO-8601 dengan offset → epoch-ms. Juga terima suffix "Z". Null kalau gagal. */
private fun parseNewsMillis(iso: String): Long? = runCatching {
    // OffsetDateTime.parse needs an explicit offset or "Z"; a time without one yields null and the
    // item is skipped.
    OffsetDateTime.parse(iso.trim()).toInstant().toEpochMilli()
}.getOrNull()

/** Tampilkan waktu berita di zona broker (broker-wall-clock = UTC+brokerOffsetMin). */
fun formatBrokerTime(millis: Long, brokerOffsetMin: Int = 120): String {
    // An offset of 120 gives UTC+02:00; ZoneOffset rejects offsets beyond ±18 hours with an
    // exception.
    val zone = ZoneId.ofOffset("UTC", ZoneOffset.ofTotalSeconds(brokerOffsetMin * 60))
    val tz = brokerTzLabel(brokerOffsetMin)
    return BROKER_FORMATTER.format(Instant.ofEpochMilli(millis).atZone(zone)) + " $tz"
}

/**
 * Cari grup event High Impact berikutnya (setelah sekarang, ≤10 menit dari sekarang) — bisa
 * lebih dari satu berita di waktu yang sama. Null kalau tidak ada.
 */
private fun nextHighImpactGroup(
    news: List<NewsItem>,
    nowMillis: Long,
): Pair<Long, List<NewsItem>>? {
    val windowEnd = nowMillis + NEWS_ALERT_BEFORE_MINUTES * 60_000L
    val candidates = news
        .filter { it.impact.equals("High", ignoreCase = true) }
        .mapNotNull { n -> parseNewsMillis(n.time)?.let { it to n } }
        .filter { (millis, _) -> millis > nowMillis && millis <= windowEnd }
    if (candidates.isEmpty()) return null
    val earliest = candidates.minOf { it.first }
    return earliest to candidates.filter { it.first == earliest }.map { it.second }
}

@Composable
private fun NewsAlertDialog(
    eventMillis: Long,
    items: List<NewsItem>,
    onDismiss: () -> Unit,
    brokerOffsetMin: Int = 120,
) {
    Dialog(onDismissRequest = onDismiss) {
        ModalBox(title = "Berita High Impact", onClose = onDismiss) {
            NewsAlertDialogContent(items, eventMillis, brokerOffsetMin, onDismiss)
        }
    }
}

// Waktu event (zona broker) lalu judul tiap berita.
@Composable
private fun NewsAlertDialogContent(
    items: List<NewsItem>,
    eventMillis: Long,
    brokerOffsetMin: Int,
    onDismiss: () -> Unit,
) {
    Text(formatBrokerTime(eventMillis, brokerOffsetMin), color = AstroColors.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    items.forEach { Text(it.title, color = AstroColors.text, fontSize = 13.sp) }
    AstroButton("Tutup", onClick = onDismiss)
}

/**
 * Tahan set event-time yang sudah pernah ditampilkan (tiap event cuma muncul sekali).
 * Daftar berita di-refresh tiap menit lewat onRefreshNews.
 */
@Composable
fun NewsAlertWatcher(
    news: List<NewsItem>,
    onRefreshNews: () -> Unit,
    brokerOffsetMin: Int = 120,
) {
    val shownEventTimes = remember { mutableSetOf<Long>() }
    var pending by remember { mutableStateOf<Pair<Long, List<NewsItem>>?>(null) }

    // Re-evaluasi tiap kali daftar berita ber-ubah.
    LaunchedEffect(news) {
        // This runs only when news changes by equality; an equal refreshed list does not
        // re-evaluate.
        val now = System.currentTimeMillis()
        val group = nextHighImpactGroup(news, now)
        // Event times are recorded before showing, so dismissing the dialog never brings the same
        // event back; events sharing one timestamp show together as a single group.
        if (group != null && group.first !in shownEventTimes) {
            shownEventTimes.add(group.first)
            pending = group
        }
    }

    // Poll News rutin — 1x/menit.
    LaunchedEffect(Unit) {
        while (true) {
            // The delay comes first, so the first refresh happens 60 seconds after entering
            // composition.
            delay(NEWS_ALERT_POLL_MS)
            onRefreshNews()
        }
    }

    pending?.let { (eventMillis, items) ->
        NewsAlertDialog(eventMillis, items, onDismiss = { pending = null }, brokerOffsetMin = brokerOffsetMin)
    }
}
