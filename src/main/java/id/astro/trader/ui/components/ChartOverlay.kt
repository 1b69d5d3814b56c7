/*
 * Renders the trading chart screen in Compose. It has a header with a layer picker, a strip of
 * indicator values or agent legend rows, a Canvas that draws candles, indicator series, trade
 * levels and markers, and a footer. CandleChartOverlay keeps the viewport in remembered state that
 * gestures change: visible count, end index, live-follow flag, price zoom and shift, and RSI pane
 * share. From that state it slices the candles, patches the newest visible candle with the live
 * quote, and passes everything to drawTradingChart. Helper functions turn each agent's overlay
 * into legend rows of text, colour and line limit, and map times and prices to pixels through
 * xOfTime, xOfMarkerTime and yOf. A tap either reports a marker to the caller or sets a crosshair,
 * and dialogs show strategy detail, marker detail and a close-position confirmation.
 */
package id.astro.trader.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import id.astro.trader.data.AgentOverlay
import id.astro.trader.data.Candle
import id.astro.trader.data.ChartIndicators
import id.astro.trader.data.ChartMarker
import id.astro.trader.data.ChartPoint
import id.astro.trader.data.DashboardState
import id.astro.trader.data.MarkerDetail
import id.astro.trader.data.StrategyDetail
import id.astro.trader.data.StrategyItem
import id.astro.trader.data.StrategyLegendItem
import id.astro.trader.data.brokerTzLabel
import id.astro.trader.data.brokerZone
import id.astro.trader.data.currencySymbol
import id.astro.trader.data.normalizeCurrencyCode
import id.astro.trader.data.signedMoney
import id.astro.trader.ui.theme.AstroColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shows the text legend for a non-standard layer. A null overlay yields a single loading line.
 * Otherwise each Triple from the chosen builder becomes one Text in its colour, cut to its line
 * limit with an ellipsis.
 */
@Composable
private fun AgentOverlayLegend(
  agentName: String,
  overlay: AgentOverlay?,
  state: DashboardState,
) {
  val role = chartAgentRole(agentName)
  if (overlay == null) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 4.dp)) {
      Text("Proses $role: sedang memuat data evaluasi\u2026", color = AstroColors.muted, fontSize = 9.sp)
    }
    return
  }
  // agentName is matched exactly, with no trimming or lowercasing, unlike chartAgentRole. Any
  // other name gets one generic row built from the role label, which is the name itself when it is
  // not a known agent.
  val rows = when (agentName) {
    "rauza" -> probabilityLegend(overlay)
    "libra" -> newsLegend(overlay, state.brokerUtcOffsetMin)
    "cancer" -> regimeLegend(overlay)
    "virgo" -> evaluatorLegend(overlay)
    "nathan" -> volatilityLegend(overlay)
    "cheva" -> technicalLegend(overlay)
    "aries" -> executorLegend(overlay, state)
    "niejar" -> supervisorLegend(overlay)
    else -> listOf(Triple("Proses $role: data evaluasi tersedia.", AstroColors.muted, 1))
  }
  Column(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 3.dp),
    verticalArrangement = Arrangement.spacedBy(1.dp),
  ) {
    rows.forEach { (text, color, lines) ->
      Text(
        text,
        color = color,
        fontSize = 9.sp,
        fontWeight = FontWeight.Medium,
        maxLines = lines,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }
}

/**
 * Compares the id after trimming and lowercasing, so " Breakout" and "BREAKOUT" both get gold. Any
 * other id, blank included, gets the muted colour. The same mapping colours legend titles, dialog
 * accents and the marker dialog's fallback accent.
 */
private fun strategyTitleColor(caption: String): Color = when (caption.trim().lowercase()) {
  "breakout" -> AstroColors.gold
  "orderblock" -> Color(0xFFEC4899)
  "retest" -> AstroColors.blue
  "emabounce" -> Color(0xFF14B8A6)
  "meanrev" -> AstroColors.purple
  "pullback" -> AstroColors.cyan
  else -> AstroColors.muted
}

/**
 * Draws the per-strategy legend box in the chart's top-left corner, 28dp down, below the OHLC row
 * that is also aligned top-start. Nothing is drawn when the technical layer lists no strategies.
 * Each row shows the coloured name, a colon, the short status and an optional direction arrow.
 * Only the 96dp name box is clickable, and it reports the row's item through onSelect.
 */
@Composable
private fun StrategyLegendInChart(
    overlay: AgentOverlay,
    onSelect: (StrategyLegendItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val strategies = overlay.technical.strategies
    if (strategies.isEmpty()) return
    // Counted once for the whole list; only the orderblock row uses it, through
    // obLegendCountSuffix.
    val obZoneCount = overlay.technical.effectiveObZones().size
    Column(
        modifier = modifier
            .padding(start = 6.dp, top = 28.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xCC05080D))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        strategies.forEach { item ->
            Row(
                modifier = Modifier.heightIn(min = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .width(96.dp)
                        .clickable { onSelect(item) }
                        .padding(horizontal = 2.dp, vertical = 2.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        text = item.label.ifBlank { item.id },
                        color = strategyTitleColor(item.id),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    ":",
                    color = AstroColors.muted,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(3.dp))
                // A blank short status falls back to the waiting text before the orderblock suffix
                // is appended.
                val base = item.short.ifBlank { item.waiting }
                val suffix =
                    if (item.id.trim().lowercase() == "orderblock") obLegendCountSuffix(obZoneCount) else ""
                val cell = base + suffix
                // Only exactly "BUY" or "SELL", case-sensitive, gets an arrow. It is a separate
                // Text, so it keeps its own colour and is not lost when the cell text is
                // ellipsized.
                val dirMark = when (item.direction) {
                    "BUY" -> " ▲"
                    "SELL" -> " ▼"
                    else -> ""
                }
                // weight with fill = false lets the cell take only its natural width, yet shrink
                // and ellipsize when the row is too narrow, leaving room for the arrow.
                Text(
                    text = cell,
                    modifier = Modifier.weight(1f, fill = false),
                    color = AstroColors.text,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                if (dirMark.isNotBlank()) {
                    Text(
                        dirMark,
                        color = if (item.direction == "BUY") AstroColors.green else AstroColors.red,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Dialog for a tapped legend item. The title is the label or, if blank, the id, and the accent
 * comes from strategyTitleColor. The subtitle shows the direction for state "signal", a disabled
 * text for "disabled", and treats every other state as waiting. The body may get a null detail, in
 * which case only the condition text shows.
 */
@Composable
private fun StrategyDetailDialog(item: StrategyLegendItem, onDismiss: () -> Unit) {
    val det = item.detail
    Dialog(onDismissRequest = onDismiss) {
        ModalBox(
            title = item.label.ifBlank { item.id },
            accent = strategyTitleColor(item.id),
            subtitle = when {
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

/**
 * Dialog for a tapped trade marker. It is composed while loading as well as once a detail exists,
 * so title, accent and subtitle must all cope with a null detail.
 */
@Composable
private fun MarkerDetailDialog(detail: MarkerDetail?, loading: Boolean, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // With a null detail, both branches end in the generic title. With a detail, a non-blank
        // side is joined to the strategy label, or the raw strategy when the label is blank, e.g.
        // "BUY · Breakout".
        val title = when {
            !loading || detail != null -> detail?.let {
                if (it.side.isNotBlank()) "${it.side} · ${it.strategyLabel.ifBlank { it.strategy }}"
                else it.strategyLabel.ifBlank { it.strategy }
            } ?: "Detail transaksi"
            else -> "Detail transaksi"
        }
        // BUY is green and SELL is red. Any other side, or no detail, falls back to the strategy
        // colour, and a missing strategy gives the muted colour.
        val accent = when {
            detail?.side == "BUY" -> AstroColors.green
            detail?.side == "SELL" -> AstroColors.red
            else -> strategyTitleColor(detail?.strategy ?: "")
        }
        // Order matters. A null detail reads as loading while loading and as a load failure
        // afterwards, and found and status are checked only after that. For a closed trade the
        // close reason, defaulting to "Ditutup", is appended, then the outcome when present:
        // closeReason "X" and outcome "Y" give "Tertutup · X · Y".
        val subtitle = when {
            loading && detail == null -> "Memuat…"
            detail == null -> "Tidak dapat dimuat"
            !detail.found -> "Tidak ditemukan"
            detail.status == "open" -> "Masih terbuka"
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
        // The label takes all spare width through weight, which pushes the value to the right edge
        // of the row.
        Text(label, color = AstroColors.muted, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
        Text(value, color = color, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
    }
}

/** Isi dialog detail strategi: kondisi, langkah funnel, parameter dan ADX. */
@Composable
private fun StrategyDetailBody(item: StrategyLegendItem, det: StrategyDetail?) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Text(item.condition.ifBlank { item.waiting }, color = AstroColors.text, fontSize = 11.5.sp, lineHeight = 16.sp)
        // Funnel steps are green when ok and red otherwise. A null detail skips funnel, parameters
        // and ADX, leaving only the condition or waiting text.
        det?.funnel?.forEach { MarkerDetailRow(it.label, it.value, if (it.ok) AstroColors.green else AstroColors.red) }
        det?.params?.forEach { MarkerDetailRow(it.name, it.value) }
        // trim drops the trailing space when adxReading is blank, e.g. "23.40".
        det?.adx?.let { MarkerDetailRow("ADX", "${fmt(it)} ${det.adxReading}".trim()) }
    }
}

/**
 * Picks one of four views in the same order as the dialog subtitle: loading, load failure, not
 * found, or the full transaction. The transaction view has an outcome section that depends on
 * status. Every missing price or time is shown as "-" rather than zero.
 */
@Composable
internal fun MarkerDetailBody(loading: Boolean, detail: MarkerDetail?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            when {
                loading && detail == null -> Text(
                    "Memuat detail transaksi…",
                    color = AstroColors.muted, fontSize = 11.5.sp, lineHeight = 16.sp,
                )
                detail == null -> Text(
                    "Detail transaksi tidak dapat dimuat — periksa koneksi lalu ketuk dot lagi.",
                    color = AstroColors.muted, fontSize = 11.5.sp, lineHeight = 16.sp,
                )
                // A found flag of false shows the server's note, or a default not-found text when
                // the note is blank.
                !detail.found -> Text(
                    detail.note.ifBlank { "Transaksi tidak ditemukan di riwayat akun ini." },
                    color = AstroColors.muted, fontSize = 11.5.sp, lineHeight = 16.sp,
                )
                else -> {
                    Text("Transaksi", color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    MarkerDetailRow("Arah", detail.side.ifBlank { "-" })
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
                    // Only "open" and "closed" get outcome rows; any other status shows the note
                    // or a default text saying the close status cannot be checked.
                    when (detail.status) {
                        "open" -> {
                            MarkerDetailRow("Status", "Masih terbuka")
                            MarkerDetailRow("Harga kini", detail.currentPrice?.let { fmt(it) } ?: "-")
                            val pnl = detail.floatingPnl
                            // Floating P/L is green above zero, red below zero, and the default
                            // text colour at exactly zero or when missing.
                            MarkerDetailRow(
                                "Floating P/L",
                                pnl?.let { it.signedMoney(detail.currency) } ?: "-",
                                color = when {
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
                            // The extra note line appears only when the note has text.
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

/**
 * Confirmation dialog for closing the open trade. The title names the side in upper case, plus the
 * strategy when set. The accent is red for SELL in any case and green otherwise. onConfirm runs
 * only from the red button, while Batal and the dialog's own dismiss request both call onDismiss.
 */
@Composable
fun ClosePositionDialog(
    state: DashboardState,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        ModalBox(
            title = "Tutup ${state.tradeSide.uppercase(Locale.US)}" +
                    if (state.tradeStrategy.isBlank()) "" else " \u00b7 ${state.tradeStrategy}",
            accent = if (state.tradeSide.equals("SELL", true)) AstroColors.red else AstroColors.green,
            subtitle = "Posisi masih terbuka \u2014 periksa dulu sebelum menutup",
            onClose  = onDismiss,
        ) {
            LazyColumn(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                item {
                    // Info posisi
                    val t = localText()
                    // A blank tradeSide falls back to the localized no-trade text.
                    DefinitionRow("Status", state.tradeSide.ifBlank { t.noTrade })
                }
                item { DefinitionRow("Entry",           state.entry) }
                // A SELL is shown against the ask and any other side against the bid, the quote
                // each position closes at.
                item { DefinitionRow("Harga sekarang",  fmt(if (state.tradeSide.equals("SELL", true)) state.ask else state.bid)) }
                // A null tradePnl shows "-" rather than a zero amount.
                item { DefinitionRow("PnL floating",    state.tradePnl?.let { signedMoney(it, state.currency) } ?: "-") }
                item { DefinitionRow("SL",  state.sl) }
                item { DefinitionRow("TP", state.tp) }
            }
            AstroText(
                "Konfirmasi penutupan akan memanggil Agent dan masuk ke policy/hard guard/broker execution. Posisi baru tidak dibuka.",
                color = AstroColors.muted, fontSize = 11.sp, maxLines = 3
            )
            Row(Modifier.fillMaxWidth(), Arrangement.End) {
                // tombol Batal di kiri
                AstroButton("Batal",  onDismiss, kind = "ghost")
                Spacer(Modifier.width(8.dp))
                // Konfirmasi merah
                AstroButton("Tutup ${state.tradeSide.uppercase(Locale.US)}",  onConfirm, kind = "danger")
            }
        }
    }
}

// mapping state regime → label manusiawi
fun regimeStateLabel(state: String): String = when (state) {
    "trend_up"    -> "TREND NAIK"
    "trend_down"  -> "TREND TURUN"
    "broken_up"   -> "TREND NAIK PUTUS"
    "broken_down" -> "TREND TURUN PUTUS"
    "flat"        -> "FLAT — menunggu tren"
    else          -> "menunggu data"          // state tidak dikenal
}

/**
 * Builds four one-line rows for the regime agent: the state label, the fast and slow EMA values
 * with their gap and threshold, a direction line, and an ADX line. Both broken states are coloured
 * red, as is trend_down.
 */
private fun regimeLegend(o: AgentOverlay): List<Triple<String, Color, Int>> {
    val r = o.regime
    // Any state not listed, including "pending", gets the waiting label through regimeStateLabel's
    // fallback.
    val (stateLabel, stateColor) = when (r.state) {
        "trend_up"    -> regimeStateLabel("trend_up") to AstroColors.green
        "trend_down"  -> regimeStateLabel("trend_down") to AstroColors.red
        "broken_up"   -> regimeStateLabel("broken_up") to AstroColors.red
        "broken_down" -> regimeStateLabel("broken_down") to AstroColors.red
        "flat"        -> regimeStateLabel("flat") to AstroColors.muted
        else          -> regimeStateLabel("") to AstroColors.muted
    }
    // First match wins. A non-blank direction is shown even for a broken trend, so the
    // broken-trend explanations appear only when direction is blank.
    val flowText = when {
        r.direction.isNotBlank() -> "Arah yang dilihat Regime: ${r.direction}" to AstroColors.text
        r.state == "broken_up" ->
            ("Tren NAIK putus — harga ${fmt(o.price)} di bawah EMA ${r.emaSlowN} ${fmt(r.emaSlow)}" +
             " (selisih EMA ${fmt(r.gap)} masih ≥ ambang ${fmt(r.gapThreshold)})") to AstroColors.text
        r.state == "broken_down" ->
            ("Tren TURUN putus — harga ${fmt(o.price)} di atas EMA ${r.emaSlowN} ${fmt(r.emaSlow)}" +
             " (selisih EMA ${fmt(r.gap)} masih ≥ ambang ${fmt(r.gapThreshold)})") to AstroColors.text
        r.state == "pending" ->
            ("Regime menunggu data ${r.tf}…") to AstroColors.muted
        else -> "Regime belum melihat arah — selisih EMA di bawah ambang" to AstroColors.muted
    }
    val adxText: Pair<String, Color> = if (r.adx != null) {
        // Without a reading from the agent, 25 or more counts as a strong trend and anything lower
        // as weak, e.g. 31.2 is strong and 18.0 is weak.
        val reading = r.adxReading.ifBlank { if (r.adx >= 25.0) "tren kuat" else "tren lemah" }
        "ADX(14) ${r.tf} ${fmt(r.adx)} — $reading" to AstroColors.text
    } else {
        "ADX(14) ${r.tf}: data belum cukup" to AstroColors.muted
    }
    return listOf(
        Triple("Regime: $stateLabel", stateColor, 1),
        Triple(
            "EMA ${r.emaFastN} ${r.tf} ${fmt(r.emaFast)} · EMA ${r.emaSlowN} ${r.tf} ${fmt(r.emaSlow)}" +
            " — selisih ${fmt(r.gap)} (ambang ${fmt(r.gapThreshold)})",
            AstroColors.text, 1
        ),
        Triple(flowText.first, flowText.second, 1),
        Triple(adxText.first, adxText.second, 1)
    )
}

/**
 * Two rows: the technical state, then the price against the previous high and low with the
 * distance to each.
 */
private fun technicalLegend(o: AgentOverlay): List<Triple<String, Color, Int>> {
    val t = o.technical
    val label = t.strategyLabel.ifBlank { t.strategy }
    // Pullback states fall back to the word "Pullback" when strategyLabel is blank. The other
    // signal states use the label or the raw strategy name. Breakout states show no label at all.
    // Unknown states read as waiting for data.
    val pair = when (t.state) {
        "pullback_up"     -> "sinyal BUY (${t.strategyLabel.ifBlank { "Pullback" }})" to AstroColors.green
        "pullback_down"   -> "sinyal SELL (${t.strategyLabel.ifBlank { "Pullback" }})" to AstroColors.red
        "retest_up"       -> "sinyal BUY (${label})" to AstroColors.green
        "retest_down"     -> "sinyal SELL (${label})" to AstroColors.red
        "emabounce_up"    -> "sinyal BUY (${label})" to AstroColors.green
        "emabounce_down"  -> "sinyal SELL (${label})" to AstroColors.red
        "orderblock_up"   -> "sinyal BUY (${label})" to AstroColors.green
        "orderblock_down" -> "sinyal SELL (${label})" to AstroColors.red
        "meanrev_up"      -> "sinyal BUY (${label})" to AstroColors.green
        "meanrev_down"    -> "sinyal SELL (${label})" to AstroColors.red
        "breakout_up"     -> "sinyal BUY"  to AstroColors.green
        "breakout_down"   -> "sinyal SELL" to AstroColors.red
        "conflict"        -> "menahan — sinyal berlawanan" to AstroColors.red
        "chased_up"       -> "menahan — sudah terkejar"    to AstroColors.red
        "chased_down"     -> "menahan — sudah terkejar"    to AstroColors.red
        "waiting_pullback"-> "menunggu pantulan"           to AstroColors.muted
        "waiting"         -> "menunggu"                   to AstroColors.muted
        else              -> "menunggu data"              to AstroColors.muted
    }
    return listOf(
        Triple("Teknikal: ${pair.first}", pair.second, 1),
        Triple(
            "Harga ${fmt(o.price)} · level atas ${fmt(t.hiPrev)} (jarak ${fmt(t.distToHigh)})" +
            " · level bawah ${fmt(t.loPrev)} (jarak ${fmt(t.distToLow)})",
            AstroColors.text, 1
        )
    )
}

/**
 * Inside the watch window it shows the event, its release time in broker time with the analysed
 * direction and strength, and a timing line. Outside the window it shows the clear status and the
 * next monitored event. The 120-minute default applies only when the offset is omitted, and
 * AgentOverlayLegend always passes the state's offset.
 */
private fun newsLegend(o: AgentOverlay, brokerOffsetMin: Int = 120): List<Triple<String, Color, Int>> {
    val n = o.news
    return if (n.inWindow) {
        val dir = if (n.direction.isNotBlank()) "arah yang dianalisis: ${n.direction}${if (n.strength != null) " (kekuatan ${n.strength}%)" else ""}" else "arah belum ditentukan"
        // A negative minutesTo means the release has passed, so its negation is shown, e.g. -75.0
        // gives "Berita sudah rilis 1 jam 15 mnt lalu". Zero, positive or null keeps the generic
        // window text.
        val timing  = if (n.minutesTo != null && (n.minutesTo ?: 0.0) < 0)
                        "Berita sudah rilis ${fmtMinutes(-(n.minutesTo ?: 0.0))} lalu" else "Berita sedang dalam jendela pantau"
        listOf(
            Triple("Berita: menganalisis ${n.event}", AstroColors.gold, 1),
            Triple("Rilis ${fmtTime(n.releaseTs, brokerOffsetMin)} ${brokerTzLabel(brokerOffsetMin)} · $dir", AstroColors.text, 1),
            Triple(timing, AstroColors.muted, 1)
        )
    } else {
        // Without nextMinutesTo the calendar counts as unread, even when nextEvent is set.
        val upcoming = n.nextMinutesTo?.let { "Rilis ${fmtTime(n.nextTs, brokerOffsetMin)} ${brokerTzLabel(brokerOffsetMin)} · sekitar ${fmtMinutes(it)} lagi" } ?: "Kalender berita belum terbaca"
        listOf(
            Triple("Berita: Clear — tidak ada berita High USD saat ini", AstroColors.text, 1),
            Triple(if (n.nextEvent.isNotBlank()) "Berita berikutnya: ${n.nextEvent}" else "Tidak ada berita berikutnya yang dipantau", AstroColors.text, 1),
            Triple(upcoming, AstroColors.muted, 1)
        )
    }
}

/**
 * Entry is allowed only when both the ATR check and the spread check pass. The third row lists
 * each failing check, joined with " · ", so with both failing it names the ATR bounds and then the
 * spread limit.
 */
private fun volatilityLegend(o: AgentOverlay): List<Triple<String, Color, Int>> {
    val v = o.volatility
    val ok = v.atrOk && v.spreadOk
    val okColor = if (ok) AstroColors.green else AstroColors.red
    val why: Pair<String, Color> = if (ok) "Agen mengizinkan entry — ATR dan spread di dalam batas" to AstroColors.muted
                   else "Agen menahan: ".plus(
                           listOfNotNull(
                               if (!v.atrOk) "ATR ${fmt(v.atr)} di luar batas ${fmt(v.atrMin)}–${fmt(v.atrMax)}" else null,
                               if (!v.spreadOk) "spread ${fmt(v.spread)} > batas ${fmt(v.maxSpread)}" else null,
                           ).joinToString(" · ")
                       ) to AstroColors.muted
    return listOf(
        Triple(if (ok) "Volatilitas: lolos" else "Volatilitas: menahan", okColor, 1),
        Triple("ATR M5 ${fmt(v.atr)} (batas ${fmt(v.atrMin)}–${fmt(v.atrMax)}) · spread ${fmt(v.spread)} (batas ${fmt(v.maxSpread)})", AstroColors.text, 1),
        Triple(why.first, why.second, 1),
    )
}

private fun probabilityLegend(o: AgentOverlay): List<Triple<String, Color, Int>> {
    val p = o.probability
    val hdr: Pair<String, Color>
    // Agreement counts analysts whose verdict is "agree" against a fixed denominator of 4. The
    // header is red for SELL and green for any other direction.
    if (p.consensus) {
        val agrees = p.analysts.count { it.verdict == "agree" }
        hdr = "Probabilitas: $agrees/4 analis sepakat ${p.direction} (${p.confidence ?: ""})" to
            (if (p.direction == "SELL") AstroColors.red else AstroColors.green)
    } else {
        hdr = "Probabilitas: tidak sepakat" to AstroColors.red
    }
    // Each analyst becomes "role: verdict". Anything other than agree or reject reads as waiting.
    // An empty analyst list gives a blank string, which the row below replaces with the no-verdict
    // text.
    val verdicts = p.analysts.joinToString(" · ") {
        "${it.role}: " + when (it.verdict) {
            "agree" -> if (it.direction.isNotBlank()) "setuju ${it.direction}" else "setuju"
            "reject" -> "menolak"
            else -> "menunggu"
        }
    }
    val score = "Skor BUY ${p.scoreUp} / SELL ${p.scoreDown} (butuh ≥ ${p.minScore}, selisih ≥ ${p.minGap})"
    return listOf(
        Triple(hdr.first, hdr.second, 1),
        Triple(verdicts.ifBlank { "Belum ada vonis analis" }, AstroColors.text, 1),
        Triple(score, AstroColors.text, 1),
    )
}

/**
 * On agree the header is ACC with the direction, red for SELL and green otherwise. On reject it
 * shows a hold, and anything else reads as waiting. The gate row lists every failing gate as "role
 * — detail", or says all gates passed when none fail.
 */
private fun supervisorLegend(o: AgentOverlay): List<Triple<String, Color, Int>> {
    val s = o.supervisor
    val hdr: Pair<String, Color> = when (s.verdict) {
        "agree" -> "ACC ${s.direction}" to (if (s.direction == "SELL") AstroColors.red else AstroColors.green)
        "reject" -> "MENAHAN" to AstroColors.red
        else -> "menunggu" to AstroColors.muted
    }
    val blocked = s.gates.filter { !it.ok }
    val gates = if (blocked.isEmpty()) "Semua gerbang lolos" to AstroColors.green
        else "Menahan: " + blocked.joinToString(" · ") { "${it.role} — ${it.detail}" } to AstroColors.text
    return listOf(
        Triple("Supervisor: ${hdr.first}", hdr.second, 1),
        Triple(gates.first, gates.second, 1),
        Triple("Skor BUY ${s.scoreUp} / SELL ${s.scoreDown} (ambang ${s.minScore}, selisih ≥ ${s.minGap})", AstroColors.text, 1),
    )
}

/**
 * While in position, the rows come from DashboardState rather than the overlay, and a null
 * floating P/L is shown as zero through compactMoney. "ready" and every other state both list the
 * planned BUY and SELL levels. They differ only in the header text and its colour.
 */
private fun executorLegend(o: AgentOverlay, st: DashboardState): List<Triple<String, Color, Int>> {
    val e = o.executor
    return when (e.state) {
        "in_position" -> {
            val floating = st.tradePnl
            listOf(
                Triple("Eksekutor: posisi ${st.tradeSide} terbuka @ ${st.entry}" +
                    if (st.tradeStrategy.isNotBlank()) " · ${st.tradeStrategy}" else "", AstroColors.text, 1),
                Triple("SL ${st.sl} · TP ${st.tp}", AstroColors.text, 1),
                Triple("Floating ${compactMoney(floating ?: 0.0, st.currency)}", AstroColors.text, 1),
            )
        }
        "ready" -> listOf(
            Triple("Eksekutor: siap mengeksekusi ${e.direction} — perintah Supervisor sudah ACC", AstroColors.green, 1),
            Triple(e.plannedBuy?.let { "Rencana BUY: entry ${fmt(it.entry)} · SL ${fmt(it.sl)} · TP ${fmt(it.tp)}" } ?: "Rencana BUY: belum ada data", AstroColors.text, 1),
            Triple(e.plannedSell?.let { "Rencana SELL: entry ${fmt(it.entry)} · SL ${fmt(it.sl)} · TP ${fmt(it.tp)}" } ?: "Rencana SELL: belum ada data", AstroColors.text, 1),
        )
        else -> listOf(
            Triple("Eksekutor: siaga — menunggu perintah Supervisor", AstroColors.muted, 1),
            Triple(e.plannedBuy?.let { "Rencana BUY: entry ${fmt(it.entry)} · SL ${fmt(it.sl)} · TP ${fmt(it.tp)}" } ?: "Rencana BUY: belum ada data", AstroColors.text, 1),
            Triple(e.plannedSell?.let { "Rencana SELL: entry ${fmt(it.entry)} · SL ${fmt(it.sl)} · TP ${fmt(it.tp)}" } ?: "Rencana SELL: belum ada data", AstroColors.text, 1),
        )
    }
}

/**
 * pnl gets an explicit plus at zero or above because fmt only prints the minus, e.g. 12.5 gives
 * "+12.50" and -3.0 gives "-3.00". The summary row is the only legend row in this file allowed two
 * lines.
 */
private fun evaluatorLegend(o: AgentOverlay): List<Triple<String, Color, Int>> {
    val ev = o.evaluator
    val pnl = ev.pnl.let { if (it >= 0.0) "+${fmt(it)}" else fmt(it) }
    return listOf(
        Triple(
            "Evaluator: mereview ${ev.closedToday} trade hari ini (${ev.wins} menang · ${ev.losses} kalah · P/L $pnl)",
            AstroColors.text, 1,
        ),
        Triple(
            (ev.summary.ifBlank { "Belum ada pelajaran — tidak ada data trade untuk direview." }),
            AstroColors.muted, 2,
        ),
    )
}

/**
 * Formats epoch milliseconds as HH:mm in the zone from brokerZone for the given offset; null gives
 * a dash.
 */
private fun fmtTime(tsMs: Long?, brokerOffsetMin: Int = 120): String {
    if (tsMs == null) return "—"
    val f = SimpleDateFormat("HH:mm", Locale.US)
    // Show the broker's clock (offset), not the phone's device time.
    f.timeZone = brokerZone(brokerOffsetMin)
    return f.format(Date(tsMs))
}

/**
 * Rounds to whole minutes, then splits at 60. For example 135.4 gives "2 jam 15 mnt", 59.6 rounds
 * to 60 and gives "1 jam 0 mnt", and 45.0 gives "45 mnt".
 */
private fun fmtMinutes(m: Double?): String {
    if (m == null) return "—"
    val mi = m.roundToInt()
    return if (mi >= 60) "${mi / 60} jam ${mi % 60} mnt" else "$mi mnt"
}

/**
 * Two decimals with Locale.US, so the separator is a dot whatever the device locale, e.g. 2034.5
 * gives "2034.50".
 */
fun fmt(v: Double): String = String.format(Locale.US, "%.2f", v)

/**
 * Estimates the factor from USD profit to the account currency by dividing the reported P/L by a
 * P/L recomputed from prices. USD accounts get 1.0. With no trade, missing prices, no reported
 * P/L, or a zero on either side, the previous rate is returned unchanged. A non-positive result is
 * also replaced by the previous rate.
 */
private fun impliedFxRate(state: DashboardState, livePrice: Double, lastRate: Double): Double {
    if (normalizeCurrencyCode(state.currency) == "USD") return 1.0
    if (state.noTrade || state.entryPrice <= 0.0 || livePrice <= 0.0) return lastRate
    // Size is the lot times 100, with a comma accepted as decimal separator and 0.01 lots assumed
    // when the text does not parse. Example: lot "0,10" gives 10. A BUY from 2000 to a live 2005
    // gives usdPnl 50, and a reported P/L of 800000 then gives a rate of 16000.
    val lotSize = (state.lot.replace(',', '.').toDoubleOrNull() ?: 0.01) * 100.0
    val direction = if (state.tradeSide.equals("SELL", true)) -1.0 else 1.0
    val usdPnl = (livePrice - state.entryPrice) * direction * lotSize
    val displayedPnl = state.tradePnl ?: return lastRate
    if (usdPnl == 0.0 || displayedPnl == 0.0) return lastRate
    val rate = displayedPnl / usdPnl
    return rate.takeIf { it > 0.0 } ?: lastRate
}

/**
 * Below 1,000 in magnitude it defers to signedMoney. Larger values are rounded to whole thousands,
 * e.g. 12,400 gives sign, symbol and "12K". From 999,500 up the value switches to millions with
 * one decimal and any trailing ",0" or ".0" dropped. So 2,000,000 USD gives "2M" and 1,240,000 IDR
 * gives "1,2M".
 */
private fun compactMoney(value: Double, currency: String): String {
    val absolute = abs(value)
    if (absolute < 1_000.0) return signedMoney(value, currency)
    val symbol = currencySymbol(currency)
    val sign = if (value >= 0.0) "+" else "-"
    // suffix only decides the decimal separator, a comma for IDR; the unit letter printed is
    // always K or M.
    val suffix = if (normalizeCurrencyCode(currency) == "IDR") 'K' else 'M'
    val rounded = (absolute / 1_000.0).roundToInt()
    if (rounded < 1_000) return "${sign}$symbol${rounded}K"
    // IDR uses a comma as the decimal separator.
    val millions = String.format(Locale.US, "%.1f", absolute / 1_000_000.0)
        .replace('.', if (suffix == 'K') ',' else '.')
        .removeSuffix("${if (suffix == 'K') ',' else '.'}0")
    return "$sign$symbol${millions}M"
}

// Chart geometry helpers and the label and badge drawing used by the candle chart overlay.
private fun xOfTime(list: List<Candle>, x: Float, w: Float, time: Long): Float? {
  // Treats candles as evenly spaced between the first and last time, turns the time into a
  // fractional index, and returns the centre of that slot. Example: 5 candles from 0 to 1200 gives
  // spacing 300, so time 600 is index 2 and maps to x + w·2.5/5. It returns null when last ≤
  // first, e.g. a single candle, or when the point lies more than half a slot outside the span.
  // The list must not be empty.
  val first = list.first().time
  val last = list.last().time
  if (last <= first) return null
  val idx = ((time - first) / ((last - first).toFloat() / (list.size - 1).coerceAtLeast(1)))
  if (idx < -0.5f || idx > list.size - 0.5f) return null
  return x + w * (idx + 0.5f) / list.size
}

/**
 * The argument order is width then left, the reverse of xOfTime. Markers after the newest candle
 * are dropped. Otherwise a marker snaps to the centre of the latest candle at or before its time,
 * so it sits on a drawn candle even across gaps. Times before the first candle fall back to
 * xOfTime, which keeps them only within half a slot.
 */
private fun xOfMarkerTime(list: List<Candle>, w: Float, x: Float, time: Long): Float? {
  if (time > list.last().time) return null
  val idx = list.indexOfLast { it.time <= time }
  if (idx >= 0) return x + w / list.size.coerceAtLeast(1) * (idx + 0.5f)
  return xOfTime(list, x, w, time)
}

/**
 * Linear map with max at the top. Example: y 30, range 2000–2010 and h 100 put 2005 at 80. max
 * must differ from min.
 */
private fun yOf(y: Float, max: Double, min: Double, h: Float, value: Double): Float =
  y + ((max - value) / (max - min)).toFloat() * h

/**
 * Joins consecutive points with thin lines. A point that does not map is skipped without resetting
 * prev, so the line bridges from the last drawn point to the next one that maps.
 */
private fun DrawScope.drawSeries(
  list: List<Candle>,
  x: Float,
  w: Float,
  y: Float,
  max: Double,
  min: Double,
  h: Float,
  points: List<ChartPoint>,
  color: Color,
) {
  var prev: Offset? = null
  points.forEach { point ->
    val px = xOfTime(list, x, w, point.time) ?: return@forEach
    val py = yOf(y, max, min, h, point.value)
    prev?.let { drawLine(color, it, Offset(px, py), 0.75f.dp.toPx()) }
    prev = Offset(px, py)
  }
}

/**
 * Chooses a y for a level label that stays 8dp inside the pane and at least labelH from every y
 * already in taken. It tries the preferred spot, then one label height above, one below, two above
 * and so on out to three. Example: labelH 13, preferred 100, taken [95]: 100 and 87 are too close,
 * so 113 is used. If all seven candidates fail it returns the clamped preferred y, which may
 * overlap.
 */
private fun DrawScope.resolveLabelY(
  y: Float,
  h: Float,
  labelH: Float,
  taken: List<Float>,
  preferred: Float,
): Float {
  val minY = y + 8.dp.toPx()
  val maxY = y + h - 8.dp.toPx()
  val anchors = listOf(0f, -1f, 1f, -2f, 2f, -3f, 3f)
  for (anchor in anchors) {
    val candidate = preferred + anchor * labelH
    if (candidate in minY..maxY && taken.none { abs(it - candidate) < labelH }) return candidate
  }
  return preferred.coerceIn(minY, maxY)
}

/**
 * Draws a label right-aligned to startX on a dark rounded box and appends its y to taken, so
 * labels placed later keep clear of it. A y outside the pane draws nothing and is not recorded.
 * The shared paint is left with this label's colour.
 */
private fun DrawScope.chartLabel(
  y: Float,
  h: Float,
  paint: android.graphics.Paint,
  startX: Float,
  taken: MutableList<Float>,
  max: Double,
  min: Double,
  label: String,
  value: Double,
  color: Color,
  yOverride: Float? = null,
) {
  val py = yOverride ?: yOf(y, max, min, h, value)
  if (py !in y..(y + h)) return
  val width = paint.measureText(label)
  val bg = Color(0xE605080D)
  // Label is right-aligned to startX
  val left = startX - width
  drawRoundRect(bg, Offset(left - 9.dp.toPx(), py - 10.dp.toPx()), Size(width + 8.dp.toPx(), 13.dp.toPx()), CornerRadius(3.dp.toPx(), 3.dp.toPx()))
  paint.color = color.toArgb()
  drawContext.canvas.nativeCanvas.drawText(label, left - 5.dp.toPx(), py - 2.dp.toPx(), paint)
  taken += py
}

/**
 * Finds where a zone starting at entryTime begins. Zero or negative means the pane's left edge. A
 * time inside the view is clamped between xStart and x, where x is the right edge. A time before
 * the first candle also starts at the left edge, and one past the view returns null, so the caller
 * skips the zone.
 */
private fun lineStartX(xStart: Float, x: Float, list: List<Candle>, w: Float, entryTime: Long): Float? {
  if (entryTime <= 0L) return xStart
  val direct = xOfTime(list, xStart, w, entryTime)
  if (direct != null) return direct.coerceIn(xStart, x)
  if (entryTime <= list.first().time) return xStart
  return null
}

/**
 * xOfTime places the time across [x, w], and the result is rescaled onto [left, w].
 * drawTradingChart passes x = 0 and w = padL + plotW, so the result is padL + px·plotW/(padL +
 * plotW).
 */
private fun rsiX(w: Float, x: Float, left: Float, list: List<Candle>, time: Long): Float? {
  val px = xOfTime(list, x, w, time) ?: return null
  return left + (px - x) * (w - left) / (w - x).coerceAtLeast(1f)
}

/**
 * Draws a filled badge across the price axis column at the value's y, with the text label, a space
 * and the value in white. Zero or negative values, and ys outside the pane, draw nothing, so an
 * RSI of exactly 0 gets no badge. yOverride lets the crosshair pin the badge to the tap position.
 */
private fun DrawScope.axisBadge(
  y: Float,
  h: Float,
  paint: android.graphics.Paint,
  priceX: Float,
  priceW: Float,
  max: Double,
  min: Double,
  label: String,
  value: Double,
  color: Color,
  yOverride: Float? = null,
) {
  if (value <= 0.0) return
  val py = yOverride ?: yOf(y, max, min, h, value)
  if (py !in y..(y + h)) return
  val text = "$label ${fmt(value)}"
  paint.color = android.graphics.Color.WHITE
  val width = paint.measureText(text) + 8.dp.toPx()
  val labelH = 15.dp.toPx()
  drawRoundRect(color, Offset(priceX + 2.dp.toPx(), py - labelH / 2f), Size(priceW - 4.dp.toPx(), labelH), CornerRadius(3.dp.toPx(), 3.dp.toPx()))
  drawContext.canvas.nativeCanvas.drawText(text, priceX + 5.dp.toPx(), py + 3.4f.dp.toPx(), paint)
}

/**
 * Returns the signed P/L at price in the account currency, prefixed by two spaces so it reads
 * after "SL" or "TP". With no open trade or no entry price it returns an empty string, leaving the
 * bare label.
 */
private fun estimate(state: DashboardState, qty: Double, fxRate: Double, sign: Double, price: Double): String {
  if (state.noTrade || state.entryPrice <= 0.0) return ""
  // Entry 100, price 110, qty 2, fxRate 3, sign -1 gives -60.
  return "  ${compactMoney((price - state.entryPrice) * qty * fxRate * sign, state.currency)}"
}

/**
 * Converts 0..1 channels to 0..255 by truncation, e.g. 0.999 gives 254, for use with
 * android.graphics.Paint.
 */
private fun Color.toArgb(): Int = android.graphics.Color.argb(
  (alpha * 255).toInt(),
  (red * 255).toInt(),
  (green * 255).toInt(),
  (blue * 255).toInt(),
)

// Draws the chart with the same layout as markerScreenOffset (ChartHitTest.kt): price pane on top,
// RSI pane at the bottom fraction, price axis on the right, so taps land on the drawn markers.
private fun DrawScope.drawTradingChart(
  state: DashboardState,
  candles: List<Candle>,
  indicators: ChartIndicators,
  markers: List<ChartMarker>,
  startIndex: Int,
  total: Int,
  rsiFraction: Float,
  fxRate: Double,
  activeStrategyKey: String,
  agentOverlay: AgentOverlay?,
  crosshair: Offset?,
  priceZoom: Float,
  priceShift: Float,
  markerPhase: Float,
  followLive: Boolean,
) {
  // An empty slice draws nothing; every later step relies on first() and last() of candles.
  if (candles.isEmpty()) return
  val padL = 6.dp.toPx()
  val padT = 30.dp.toPx()
  val padB = 22.dp.toPx()
  val priceW = 62.dp.toPx()
  // Plot width leaves room for the 62dp price axis and, while following live, a 40dp gap right of
  // the newest candle. It is never below 10px.
  val plotW = (size.width - padL - priceW - if (followLive) 40.dp.toPx() else 0f).coerceAtLeast(10f)
  val plotH = (size.height - padT - padB).coerceAtLeast(10f)
  // RSI height is the given share of the plot, held between 36px and 45% of the plot. A zero share
  // hides the pane and also drops the 9dp gap above it.
  val rsiH = if (rsiFraction <= 0f) 0f else (plotH * rsiFraction).coerceIn(36f, plotH * 0.45f)
  val priceH = (plotH - rsiH - if (rsiH > 0f) 9.dp.toPx() else 0f).coerceAtLeast(10f)
  val priceX = size.width - priceW
  // Every yOf below uses hi as the top of the price pane and lo as its bottom.
  val (lo, hi) = chartPriceRange(candles, state, indicators, activeStrategyKey, agentOverlay, priceZoom, priceShift)
  val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { textSize = 9.sp.toPx() }
  val grid = Color(0xFF1A222C)
  val dash = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()))
  // Trade lines and SL/TP labels appear only on the standar and aries layers, and only while a
  // trade is open.
  val tradeShown = (activeStrategyKey == "standar" || activeStrategyKey == "aries") && !state.noTrade

  // Price grid with axis labels
  paint.color = AstroColors.muted.toArgb()
  // Five grid lines split the price pane into quarters, labelled from hi down to lo. For 2000–2010
  // the labels are 2010.00, 2007.50, 2005.00, 2002.50 and 2000.00.
  for (i in 0..4) {
    val py = padT + priceH * i / 4f
    drawLine(grid, Offset(padL, py), Offset(priceX, py), 1f)
    drawContext.canvas.nativeCanvas.drawText(fmt(hi - (hi - lo) * i / 4.0), priceX + 5.dp.toPx(), py + 3.dp.toPx(), paint)
  }

  // Each visible candle gets an equal slot; the body is 70% of it, centred.
  val slot = plotW / candles.size
  // Everything in this block is clipped to the price pane, so zones, candles and lines beyond the
  // range stay out of the RSI pane and the axis.
  clipRect(padL, padT, padL + plotW, padT + priceH) {
    // OB zones of the technical layer
    if (activeStrategyKey == "cheva" && agentOverlay != null) {
      // Zones are drawn only on the cheva layer. Each runs from its start time to the right edge,
      // and a zone that starts after the view is skipped.
      agentOverlay.technical.effectiveObZones().forEach { z ->
        val st = obZoneStyle(z.active, z.direction)
        val left = lineStartX(padL, padL + plotW, candles, plotW, z.sinceTs) ?: return@forEach
        val top = yOf(padT, hi, lo, priceH, z.high)
        val bottom = yOf(padT, hi, lo, priceH, z.low)
        drawRect(st.color.copy(alpha = st.fillAlpha), Offset(left, top), Size(padL + plotW - left, bottom - top))
        drawLine(st.color.copy(alpha = st.edgeAlpha), Offset(left, top), Offset(padL + plotW, top), 1.dp.toPx())
        drawLine(st.color.copy(alpha = st.edgeAlpha), Offset(left, bottom), Offset(padL + plotW, bottom), 1.dp.toPx())
      }
    }
    // Candles: wick high–low, body open–close; green up, red down
    candles.forEachIndexed { i, c ->
      val cx = padL + slot * (i + 0.5f)
      val color = if (c.close >= c.open) AstroColors.green else AstroColors.red
      drawLine(color, Offset(cx, yOf(padT, hi, lo, priceH, c.high)), Offset(cx, yOf(padT, hi, lo, priceH, c.low)), 1.dp.toPx())
      val top = yOf(padT, hi, lo, priceH, max(c.open, c.close))
      val bottom = yOf(padT, hi, lo, priceH, min(c.open, c.close))
      // Body height is at least 1px, so a candle whose open equals its close still shows.
      drawRect(color, Offset(cx - slot * 0.35f, top), Size(slot * 0.7f, (bottom - top).coerceAtLeast(1f)))
    }
    // Indicator lines, same colours as the indicator row
    listOf(
      indicators.emaFast to Color(0xFF38BDF8),
      indicators.emaMid to Color(0xFFE879F9),
      indicators.emaSlow to Color(0xFFFB923C),
      indicators.vwap to Color(0xFF22D3EE),
      indicators.donchianHigh to Color(0xFFF59E0B),
      indicators.donchianLow to Color(0xFFF59E0B),
      indicators.emaFastHtf to Color(0xFF38BDF8),
      indicators.emaSlowHtf to Color(0xFFFB923C),
    ).forEach { (points, color) -> drawSeries(candles, padL, plotW, padT, hi, lo, priceH, points, color) }
    // Open-trade levels
    if (tradeShown) {
      // A zero price means the level is unset and draws no line.
      listOf(state.entryPrice to Color(0xFF94A3B8), state.slPrice to AstroColors.red, state.tpPrice to AstroColors.green)
        .filter { it.first > 0.0 }
        .forEach { (price, color) ->
          val py = yOf(padT, hi, lo, priceH, price)
          drawLine(color, Offset(padL, py), Offset(padL + plotW, py), 1.dp.toPx(), pathEffect = dash)
        }
    }
    // Markers: BUY ▲ green, SELL ▼ red, at the marker time and entry price
    markers.forEach { m ->
      val mx = xOfMarkerTime(candles, plotW, padL, m.time) ?: return@forEach
      // Markers sit at their entry price, not at the candle's close.
      val my = yOf(padT, hi, lo, priceH, m.entry)
      val buy = m.side.equals("BUY", true)
      val r = 6.dp.toPx()
      // d flips the triangle: a BUY points up with its apex r above the price, a SELL points down.
      val d = if (buy) 1f else -1f
      val path = Path().apply {
        moveTo(mx, my - r * d)
        lineTo(mx - r, my + r * d)
        lineTo(mx + r, my + r * d)
        close()
      }
      drawPath(path, if (buy) AstroColors.green else AstroColors.red)
    }
  }

  // Level labels (SL/TP with the estimated P/L, technical high/low), kept apart vertically
  val levels = mutableListOf<Triple<String, Double, Color>>()
  // SL and TP are added before the technical High and Low, so they get first choice of position in
  // resolveLabelY.
  if (tradeShown) {
    // Uses the same size rule as impliedFxRate: lot times 100, comma accepted, 0.01 lots when
    // unparsable. sign reverses the P/L for a SELL.
    val qty = (state.lot.replace(',', '.').toDoubleOrNull() ?: 0.01) * 100.0
    val sign = if (state.tradeSide.equals("SELL", true)) -1.0 else 1.0
    if (state.slPrice > 0.0) levels += Triple("SL${estimate(state, qty, fxRate, sign, state.slPrice)}", state.slPrice, AstroColors.red)
    if (state.tpPrice > 0.0) levels += Triple("TP${estimate(state, qty, fxRate, sign, state.tpPrice)}", state.tpPrice, AstroColors.green)
  }
  if (activeStrategyKey == "cheva" && agentOverlay != null) {
    if (agentOverlay.technical.hiPrev > 0.0) levels += Triple("High", agentOverlay.technical.hiPrev, AstroColors.gold)
    if (agentOverlay.technical.loPrev > 0.0) levels += Triple("Low", agentOverlay.technical.loPrev, AstroColors.gold)
  }
  // Filled by chartLabel as each label is drawn, so later labels move out of the way of earlier
  // ones.
  val taken = mutableListOf<Float>()
  levels.forEach { (label, value, color) ->
    val py = yOf(padT, hi, lo, priceH, value)
    // A level off the price pane gets no label at all, rather than one pinned to the edge.
    if (py in padT..(padT + priceH)) {
      chartLabel(padT, priceH, paint, padL + plotW - 4.dp.toPx(), taken, hi, lo, label, value, color,
        resolveLabelY(padT, priceH, 13.dp.toPx(), taken, py))
    }
  }

  // Last price: dashed line, axis badge, and a pulse on the newest candle while following live
  val last = candles.last()
  val lastColor = if (last.close >= last.open) AstroColors.green else AstroColors.red
  val lastY = yOf(padT, hi, lo, priceH, last.close)
  if (lastY in padT..(padT + priceH)) {
    drawLine(lastColor.copy(alpha = 0.6f), Offset(padL, lastY), Offset(priceX, lastY), 1f, pathEffect = dash)
    // The pulse runs only while following live and when the slice reaches the newest candle. As
    // markerPhase goes from 0 to 1 the ring grows from 3dp to 9dp radius and fades out.
    if (followLive && startIndex + candles.size >= total) {
      val center = Offset(padL + slot * (candles.size - 0.5f), lastY)
      drawCircle(lastColor.copy(alpha = 1f - markerPhase), 3.dp.toPx() + 6.dp.toPx() * markerPhase, center, style = Stroke(1.dp.toPx()))
    }
  }
  // The label is empty, so the badge text starts with a space before the last price.
  axisBadge(padT, priceH, paint, priceX, priceW, hi, lo, "", last.close, lastColor)

  // RSI pane
  if (rsiH > 0f) {
    // The RSI pane sits at the bottom of the plot area on a fixed 0–100 scale, with dashed guides
    // at 30 and 70.
    val rsiTop = padT + plotH - rsiH
    val rsiColor = Color(0xFFF472B6)
    drawLine(grid, Offset(padL, rsiTop), Offset(priceX, rsiTop), 1f)
    listOf(30.0, 70.0).forEach {
      val py = yOf(rsiTop, 100.0, 0.0, rsiH, it)
      drawLine(grid, Offset(padL, py), Offset(padL + plotW, py), 1f, pathEffect = dash)
    }
    var prev: Offset? = null
    // Points go through rsiX and skip any time that does not map; prev bridges over skipped points
    // as in drawSeries.
    indicators.rsi.forEach { p ->
      val px = rsiX(padL + plotW, 0f, padL, candles, p.time) ?: return@forEach
      val pt = Offset(px, yOf(rsiTop, 100.0, 0.0, rsiH, p.value))
      prev?.let { drawLine(rsiColor, it, pt, 0.75f.dp.toPx()) }
      prev = pt
    }
    // The badge shows the latest RSI value and is skipped when that value is not positive.
    indicators.rsi.lastOrNull()?.let { axisBadge(rsiTop, rsiH, paint, priceX, priceW, 100.0, 0.0, "RSI", it.value, rsiColor) }
  }

  // Crosshair from a tap, with its price on the axis
  crosshair?.let { c ->
    drawLine(AstroColors.muted, Offset(padL, c.y), Offset(padL + plotW, c.y), 1f, pathEffect = dash)
    // The vertical line spans the whole plot, RSI pane included; the horizontal line stays at the
    // tap's y.
    drawLine(AstroColors.muted, Offset(c.x, padT), Offset(c.x, padT + plotH), 1f, pathEffect = dash)
    // The price is read back from y: a tap a quarter of the way down a 2000–2010 pane gives
    // 2007.50.
    if (c.y in padT..(padT + priceH)) {
      axisBadge(padT, priceH, paint, priceX, priceW, hi, lo, "", hi - (hi - lo) * ((c.y - padT) / priceH), Color(0xFF475569), c.y)
    }
  }
}

/**
 * Known agent names and their role labels, keyed in lowercase for chartAgentRole.
 */
private val chartAgentRoleByName = mapOf(
    "niejar" to "Supervisor",
    "cancer" to "Regime",
    "cheva" to "Teknikal",
    "libra" to "Berita",
    "nathan" to "Volatilitas",
    "rauza" to "Probabilitas",
    "virgo" to "Evaluator",
    "aries" to "Eksekutor",
)

// Role label for an agent name; unknown names are returned unchanged.
internal fun chartAgentRole(name: String): String =
    chartAgentRoleByName[name.trim().lowercase(Locale.ROOT)] ?: name

/**
 * Top-level chart screen. The caller owns the data, the selected layer, and the marker detail and
 * its loading flag. This composable owns the viewport, price zoom, RSI share, crosshair, menu and
 * legend popup. It reports the layer choice, marker taps, trade close and marker dialog dismissal
 * through the callbacks.
 */
@Composable
fun CandleChartOverlay(
    state: DashboardState,
    candles: List<Candle>,
    indicators: ChartIndicators = ChartIndicators(),
    markers: List<ChartMarker> = emptyList(),
    strategies: List<StrategyItem> = emptyList(),
    selectedKey: String = "",
    overlay: AgentOverlay? = null,
    loading: Boolean,
    onAgentSelect: (String) -> Unit = {},
    onReset: () -> Unit = {},
    onCloseTrade: () -> Unit = {},
    markerDetail: MarkerDetail? = null,
    markerDetailLoading: Boolean = false,
    onMarkerTap: (ChartMarker) -> Unit = {},
    onDismissMarkerDetail: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Only the exact key "standar" counts as the standard layer.
    val isStandard = selectedKey == "standar"

    // ── Persistent viewport (survives indicator recompositions) ──
    var visibleCountState by remember { mutableIntStateOf(0) }
    var endIndexState by remember { mutableIntStateOf(0) }
    // The float copies build up gesture steps smaller than one candle; the int copies, rounded
    // from them, choose the slice.
    var visibleCountFloat by remember { mutableFloatStateOf(0f) }
    var endIndexFloat by remember { mutableFloatStateOf(0f) }
    // followLive pins the window to the newest candle. A pan that leaves the end clears it,
    // reaching the end or a double tap sets it again, and while true the plot keeps a gap on the
    // right.
    var followLive by remember { mutableStateOf(true) }

    // Y-axis zoom/offset for pinch/drag price axis
    var priceZoom by remember { mutableFloatStateOf(1f) }
    // priceShift moves the range centre by a share of the range, and priceZoom divides the range.
    // The axis drag keeps the zoom within 0.45–3.5, and a double tap resets both.
    var priceShift by remember { mutableFloatStateOf(0f) }

    // RSI divider fraction (0.12–0.45)
    var rsiFraction by remember { mutableFloatStateOf(0.22f) }
    // The RSI pane exists only on the standar layer with RSI data. Otherwise a zero share is
    // passed to drawing, entryLineY and marker hit testing.
    val showRsi = indicators.rsi.isNotEmpty() && isStandard
    val rsiFractionSafe = if (showRsi) rsiFraction else 0f

    // Crosshair position set by a tap on the chart
    var crosshair by remember { mutableStateOf<Offset?>(null) }

    // Layer dropdown and strategy detail popup state
    var menuExpanded by remember { mutableStateOf(false) }
    // Non-null while the strategy detail dialog is open; the legend row click sets it and
    // dismissal clears it.
    var legendItem by remember { mutableStateOf<StrategyLegendItem?>(null) }

    // Chart metrics for gesture math (set by Canvas onSizeChanged)
    var chartWidth by remember { mutableFloatStateOf(1f) }
    // Both start at 1 rather than 0. The RSI drag divides by chartHeightPx, and entryLineY waits
    // until a real height beyond 1 is known.
    var chartHeightPx by remember { mutableFloatStateOf(1f) }

    // Active strategy item — exact selectedKey match; for standar fall back
    // to "cheva".
    val activeItem = strategies.firstOrNull { it.backendKey == selectedKey }
        ?: if (isStandard) strategies.firstOrNull { it.backendKey == "cheva" }
           else null

    // Label for the layer button in top bar —
    // "Standar" untuk standar, peran agen untuk strategi aktif
    val agentLabel = when {
        isStandard -> "Standar"
        activeItem != null -> chartAgentRole(activeItem.name)
        else -> ""
    }

    val density = LocalDensity.current
    // The phase runs 0 to 1 and restarts every 1100ms. It is read inside the Canvas draw block, so
    // each frame repeats only the drawing, not the rest of the composition.
    val infiniteTransition = rememberInfiniteTransition(label = "execPulse")
    val execPulsePhase = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1100),
            repeatMode = RepeatMode.Restart
        ),
        label = "execPulsePhase"
    )

    // ── Viewport auto-init / clamp ──
    LaunchedEffect(candles.size) {
        // Runs whenever the candle count changes. The first non-empty load shows up to 90 candles.
        // The end snaps to the newest candle while following live, or when the stored end is unset
        // or past the list, e.g. after the list shrinks.
        if (candles.isEmpty()) return@LaunchedEffect
        if (visibleCountFloat <= 0f) {
            visibleCountFloat = minOf(candles.size, 90).toFloat()
            visibleCountState = visibleCountFloat.roundToInt()
        }
        if (followLive || endIndexFloat <= 0f || endIndexFloat > candles.size) {
            endIndexFloat = candles.size.toFloat()
            endIndexState = candles.size
        }
    }

    // ── Compute visible slice ──
    val total = candles.size
    // Clamped to [min(15, total), total], with total counted as at least 1. Before the effect runs
    // both states are 0, so with 200 candles the first pass shows candles 0–15. After the effect
    // it shows candles 110–200.
    val visibleCount = visibleCountState
        .coerceIn(15.coerceAtMost(maxOf(total, 1)), maxOf(total, 1))
    // The end is at least visibleCount, so the slice always has visibleCount candles when enough
    // exist.
    val endIndex = endIndexState.coerceIn(visibleCount, maxOf(total, visibleCount))
    val startIndex = maxOf(endIndex - visibleCount, 0)
    val viewCandles = if (total > 0) candles.subList(startIndex, endIndex) else emptyList()

    // The live price prefers the bid, then the ask, then the last visible close.
    val lastPrice = when {
        state.bid > 0.0 -> state.bid
        state.ask > 0.0 -> state.ask
        else -> viewCandles.lastOrNull()?.close ?: 0.0
    }
    // The last visible candle is rebuilt with the live price as its close, with high and low
    // stretched to include it. Example: high 2010, low 2000 and a live 2012 give close 2012 and
    // high 2012.
    val displayCandles = when {
        viewCandles.isEmpty() || lastPrice <= 0.0 -> viewCandles
        else -> {
            val last = viewCandles.last()
            val adjusted = last.copy(
                close = lastPrice,
                high = max(last.high, lastPrice),
                low = min(last.low, lastPrice),
            )
            viewCandles.dropLast(1) + adjusted
        }
    }

    // Latest values for the gesture handlers
    val markersCurrent by rememberUpdatedState(markers)
    val viewCurrent by rememberUpdatedState(displayCandles)
    val stateCurrent by rememberUpdatedState(state)
    val indicatorsCurrent by rememberUpdatedState(indicators)
    val overlayCurrent by rememberUpdatedState(overlay)
    val agentKeyCurrent by rememberUpdatedState(selectedKey)
    val effRsiFractionCurrent by rememberUpdatedState(rsiFractionSafe)
    val totalCurrent by rememberUpdatedState(total)

    // Last implied FX rate, carried over between compositions
    val lastFxRate = remember { doubleArrayOf(1.0) }

    // The ask is used for a SELL and the bid otherwise. If that quote is missing, whichever quote
    // exists is used, then the last drawn close.
    val fxSource = when {
        state.tradeSide.equals("SELL", ignoreCase = true) && state.ask > 0.0 -> state.ask
        !state.tradeSide.equals("SELL", ignoreCase = true) && state.bid > 0.0 -> state.bid
        state.bid > 0.0 -> state.bid
        state.ask > 0.0 -> state.ask
        else -> displayCandles.lastOrNull()?.close ?: 0.0
    }
    // impliedFxRate gets the previous rate as its fallback, so a pass with no usable prices keeps
    // the last estimate.
    val fxRate = impliedFxRate(state, fxSource, lastFxRate[0])
    // A plain remembered array, not state, so storing the rate during composition triggers no
    // recomposition.
    lastFxRate[0] = fxRate

    // ── Y position of the open-trade entry line ──
    val entryLineY: Float? =
        if (displayCandles.isNotEmpty() && !state.noTrade && state.entryPrice > 0.0 && chartHeightPx > 1f) {
            // Recomputes the price range to place the Compose trade label. The candle extremes are
            // widened to cover entry, SL and TP, and a range under 0.01 is widened by 0.5 each
            // way. The centre is moved by priceShift and the span divided by priceZoom. Example:
            // 2000–2010, shift 0, zoom 2 gives 2002.5–2007.5, so an entry of 2004 sits 70% down
            // the price pane. The label lines up with the drawn dashed entry line only if this
            // range matches the drawing's.
            var low = displayCandles.minOf { it.low }
            var high = displayCandles.maxOf { it.high }
            listOfNotNull(
                state.entryPrice.takeIf { it > 0.0 },
                state.slPrice.takeIf { it > 0.0 },
                state.tpPrice.takeIf { it > 0.0 },
            ).forEach {
                low = min(low, it)
                high = max(high, it)
            }
            if (high - low < 0.01) {
                low -= 0.5
                high += 0.5
            }
            val range = high - low
            val center = (low + high) / 2.0 + priceShift * range
            // The zoom is floored at 0.45 here as well, and the full span never drops below 0.02.
            val half = (range / priceZoom.coerceAtLeast(0.45f)).coerceAtLeast(0.02) / 2.0
            val minPrice = center - half
            val maxPrice = center + half
            // The 30dp top and 22dp bottom padding, and the 9dp gap above the RSI pane, are the
            // same values drawTradingChart uses for padT, padB and the pane gap.
            val topPad = with(density) { 30.dp.toPx() }
            val bottomPad = with(density) { 22.dp.toPx() }
            val plotHeight = (chartHeightPx - topPad - bottomPad).coerceAtLeast(10f)
            val rsiHeight = if (rsiFractionSafe <= 0f) 0f
                else (plotHeight * rsiFractionSafe).coerceIn(with(density) { 36.dp.toPx() }, plotHeight * 0.45f)
            val priceHeight = (plotHeight - rsiHeight -
                (if (rsiHeight > 0f) with(density) { 9.dp.toPx() } else 0f)).coerceAtLeast(10f)
            val y = ((maxPrice - state.entryPrice) / (maxPrice - minPrice)).toFloat() * priceHeight + topPad
            // Null when the entry lies outside the price pane, which hides the trade label.
            if (y >= topPad && y <= topPad + priceHeight) y else null
        } else null

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF05080D)),
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .background(Color(0xFF0D1218))
                .padding(horizontal = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "ASTRo Trader",
                color = AstroColors.textStrong,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(7.dp))

            // LayerName dropdown — fixed width, no icon
            Box {
                // The fixed 104dp width keeps the header steady whatever the layer label; long
                // labels are ellipsized.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF171E27))
                        .border(1.dp, Color(0xFF2B323B), RoundedCornerShape(6.dp))
                        .width(104.dp)
                        .clickable(onClick = { menuExpanded = true })
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        agentLabel,
                        color = AstroColors.text,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(3.dp))
                    Text("▾", color = AstroColors.muted, fontSize = 9.sp)
                }
                // Standar comes first, then one entry per strategy shown by role label. Each
                // choice closes the menu and reports the backend key; the caller decides the new
                // selectedKey.
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                    modifier = Modifier.width(104.dp),
                    containerColor = Color(0xFF171E27),
                ) {
                    // Standar (default)
                    DropdownMenuItem(
                        text = { Text("Standar", color = AstroColors.text, fontSize = 10.sp) },
                        onClick = {
                            menuExpanded = false
                            onAgentSelect("standar")
                        },
                    )
                    // Strategy items
                    strategies.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(chartAgentRole(item.name), color = AstroColors.text, fontSize = 10.sp) },
                            onClick = {
                                menuExpanded = false
                                onAgentSelect(item.backendKey)
                            },
                        )
                    }
                }
            }

            // This spacer pushes the timeframe, symbol and status dot to the right edge. All three
            // are fixed and read nothing from state.
            Spacer(Modifier.weight(1f))

            // Timeframe M5
            Text(
                "M5",
                color = AstroColors.gold,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(7.dp))

            // Symbol
            Text(
                "XAUUSD",
                color = AstroColors.textStrong,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(7.dp))

            // Green status dot
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(AstroColors.green),
            )
            Spacer(Modifier.width(5.dp))
        }

        // ── Indicators row ──
        if (isStandard) {
            // Each value appears only when present, and the row scrolls sideways when it
            // overflows. The RSI, EMA, VWAP and range colours match their series on the canvas.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 9.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                indicators.latestRsi?.let {
                    Text("RSI ${"%.2f".format(Locale.US, it)}", color = Color(0xFFF472B6), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.latestEmaFast?.let {
                    Text("EMA Fast ${"%.2f".format(Locale.US, it)}", color = Color(0xFF38BDF8), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.latestEmaMid?.let {
                    Text("EMA Mid ${"%.2f".format(Locale.US, it)}", color = Color(0xFFE879F9), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.latestEmaSlow?.let {
                    Text("EMA Slow ${"%.2f".format(Locale.US, it)}", color = Color(0xFFFB923C), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.latestVwap?.let {
                    Text("VWAP ${"%.2f".format(Locale.US, it)}", color = Color(0xFF22D3EE), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.donchianHigh.lastOrNull()?.value?.let {
                    Text("Range↑ ${"%.2f".format(Locale.US, it)}", color = Color(0xFFF59E0B), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.donchianLow.lastOrNull()?.value?.let {
                    Text("Range↓ ${"%.2f".format(Locale.US, it)}", color = Color(0xFFF59E0B), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.swingHigh?.let {
                    Text("Swing↑ ${"%.2f".format(Locale.US, it)}", color = Color(0xFFFFD84D), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.swingLow?.let {
                    Text("Swing↓ ${"%.2f".format(Locale.US, it)}", color = Color(0xFFFFD84D), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.breakoutHigh?.let {
                    Text("BO↑ ${"%.2f".format(Locale.US, it)}", color = AstroColors.green, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                indicators.breakoutLow?.let {
                    Text("BO↓ ${"%.2f".format(Locale.US, it)}", color = AstroColors.red, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        if (isStandard) {
            // Ringkasan konfluensi strategi aktif
            activeItem?.let { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 9.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The badge counts passing checks against item.total, e.g. 3 passing of 5
                    // reads "3/5".
                    val okCount = item.indicators.count { it.ok }
                    Text(
                        "$okCount/${item.total}",
                        color = Color(0xFFFACC15),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0x223DDC97))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                    )
                    item.indicators.forEach { ind ->
                        Text(
                            (if (ind.ok) "✓ " else "✗ ") + ind.name,
                            color = if (ind.ok) AstroColors.green else AstroColors.red,
                            fontSize = 8.5.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color(if (ind.ok) 0x183DDC97 else 0x18FF5C69))
                                .padding(horizontal = 5.dp, vertical = 2.dp),
                        )
                    }
                }
            }
        } else {
            // Non-standard layers show the agent legend, with selectedKey as the agent name.
            AgentOverlayLegend(
                agentName = selectedKey,
                overlay = overlay,
                state = state,
            )
        }

        // ── Chart area ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            when {
                // The spinner shows only while loading with nothing to draw, so existing candles
                // stay visible during a reload. Not loading and no candles falls through to the
                // empty message.
                loading && displayCandles.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = AstroColors.gold)
                    }
                }

                displayCandles.isNotEmpty() -> {
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("chartCanvas")
                            .onSizeChanged {
                                // These are the whole canvas size, not the plot area. Gesture
                                // math, hit testing and entryLineY all use them.
                                chartWidth = it.width.toFloat()
                                chartHeightPx = it.height.toFloat()
                            }
                            // Horizontal pan and pinch zoom of the candle window
                            .pointerInput(Unit) {
                                // Keyed on Unit, so it starts once and relies on state and the
                                // updated references. requireUnconsumed = false lets a gesture
                                // begin even when another handler has consumed the down.
                                awaitEachGesture {
                                    awaitFirstDown(requireUnconsumed = false)
                                    do {
                                        val event = awaitPointerEvent()
                                        val totalNow = totalCurrent
                                        val zoom = event.calculateZoom()
                                        val pan = event.calculatePan()
                                        // A pinch divides the visible count by the zoom factor, so
                                        // 90 candles at zoom 1.5 become 60. A drag moves the end
                                        // by pan.x over one candle's width: at 900px and 60
                                        // candles each is 15px, so a 45px drag to the right moves
                                        // back 3 candles.
                                        if (totalNow > 0 && (zoom != 1f || pan != Offset.Zero)) {
                                            visibleCountFloat = (visibleCountFloat / zoom)
                                                .coerceIn(minOf(15, totalNow).toFloat(), totalNow.toFloat())
                                            visibleCountState = visibleCountFloat.roundToInt()
                                            val candleWidth = chartWidth.coerceAtLeast(1f) / visibleCountFloat
                                            endIndexFloat = (endIndexFloat - pan.x / candleWidth)
                                                .coerceIn(visibleCountFloat, totalNow.toFloat())
                                            endIndexState = endIndexFloat.roundToInt()
                                            // Following live resumes only when the end reaches the
                                            // newest candle.
                                            followLive = endIndexState >= totalNow
                                            // A vertical drag moves the price centre, scaled by
                                            // canvas width and the current zoom.
                                            priceShift += pan.y / chartWidth.coerceAtLeast(1f) / priceZoom
                                            crosshair = null
                                            // Moved pointers are consumed, so the tap detector
                                            // does not also report a tap at the end of a drag.
                                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                                        }
                                    } while (event.changes.any { it.pressed })
                                }
                            }
                            .pointerInput(displayCandles.size) {
                                // A double tap restores the live view with up to 90 candles and
                                // default zoom and shift. A single tap hit-tests markers within
                                // 14dp using the same layout inputs as the drawing. A hit goes to
                                // onMarkerTap; a miss moves the crosshair to the tap.
                                detectTapGestures(
                                    onDoubleTap = {
                                        // Back to the live, unzoomed view
                                        followLive = true
                                        endIndexState = totalCurrent
                                        visibleCountState = minOf(totalCurrent, 90)
                                        endIndexFloat = totalCurrent.toFloat()
                                        visibleCountFloat = minOf(totalCurrent, 90).toFloat()
                                        priceZoom = 1f
                                        priceShift = 0f
                                        crosshair = null
                                    },
                                    onTap = { position ->
                                        val hitRadius = with(density) { 14.dp.toPx() }
                                        val marker = findMarkerHit(
                                            markersCurrent,
                                            viewCurrent,
                                            chartWidth,
                                            chartHeightPx,
                                            stateCurrent,
                                            indicatorsCurrent,
                                            agentKeyCurrent,
                                            overlayCurrent,
                                            priceZoom,
                                            priceShift,
                                            effRsiFractionCurrent,
                                            followLive,
                                            density,
                                            position,
                                            hitRadius,
                                        )
                                        if (marker != null) onMarkerTap(marker) else crosshair = position
                                    },
                                )
                            },
                    ) {
                        // The pulse value is read here, inside the draw block, so only drawing
                        // reruns on each animation frame.
                        drawTradingChart(
                            state = state,
                            candles = displayCandles,
                            indicators = indicators,
                            markers = markers,
                            startIndex = startIndex,
                            total = total,
                            rsiFraction = rsiFractionSafe,
                            fxRate = fxRate,
                            activeStrategyKey = selectedKey,
                            agentOverlay = overlay,
                            crosshair = crosshair,
                            priceZoom = priceZoom,
                            priceShift = priceShift,
                            markerPhase = execPulsePhase.value,
                            followLive = followLive,
                        )
                    }

                    if (displayCandles.isNotEmpty()) {
                        // Price axis strip on the right: vertical drag zooms the price scale
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .fillMaxHeight((1f - rsiFractionSafe - 0.04f).coerceIn(0.4f, 0.9f))
                                .width(62.dp)
                                .pointerInput(Unit) {
                                    // Dragging down lowers the zoom and dragging up raises it, at
                                    // 1/600 per pixel, so 60px down multiplies it by 0.9. The
                                    // result stays within 0.45–3.5.
                                    detectVerticalDragGestures { _, dragAmount ->
                                        priceZoom = (priceZoom * (1f - dragAmount / 600f))
                                            .coerceIn(0.45f, 3.5f)
                                    }
                                },
                        )

                        // RSI pane strip: vertical drag resizes the RSI pane
                        if (showRsi) {
                            // Height follows the stored RSI share of the canvas, at least 40px, so
                            // the strip covers the bottom right where the RSI pane and its axis
                            // badge sit.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .width(62.dp)
                                    .height(with(LocalDensity.current) {
                                        (chartHeightPx * rsiFraction).coerceAtLeast(40f).toDp()
                                    })
                                    .pointerInput(Unit) {
                                        // Dragging up enlarges the pane: 50px up on a 1000px
                                        // canvas adds 0.05. The share stays within 0.12–0.45.
                                        detectVerticalDragGestures { _, dragAmount ->
                                            rsiFraction = (rsiFraction - dragAmount / chartHeightPx)
                                                .coerceIn(0.12f, 0.45f)
                                        }
                                    },
                            )
                        }
                    }

                    // Candle info tooltip (OHLC) shown at top-left
                    val last = displayCandles.last()
                    // Shows the OHLC of the last displayed candle, whose close is the live price
                    // whenever one is known.
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(start = 8.dp, top = 4.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xF205080D))
                            .padding(horizontal = 4.dp, vertical = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("O ${fmt(last.open)}", color = AstroColors.muted, fontSize = 9.5.sp)
                        Text("H ${fmt(last.high)}", color = AstroColors.green, fontSize = 9.5.sp)
                        Text("L ${fmt(last.low)}", color = AstroColors.red, fontSize = 9.5.sp)
                        Text(
                            "C ${fmt(last.close)}",
                            color = if (last.close >= last.open) AstroColors.green else AstroColors.red,
                            fontSize = 9.5.sp,
                        )
                    }

                    // Shown only on the cheva layer with an overlay. Choosing a row sets
                    // legendItem, which opens the strategy detail dialog.
                    if (selectedKey == "cheva" && overlay != null) {
                        StrategyLegendInChart(
                            overlay,
                            { legendItem = it },
                            Modifier.align(Alignment.TopStart),
                        )
                    }

                    // Open-trade label on the entry line, with PnL and a close button
                    if ((isStandard || selectedKey == "aries") && entryLineY != null) {
                        // A null P/L shows as zero, in the non-negative colour.
                        val pnl = state.tradePnl ?: 0.0
                        val sideColor = Color(
                            if (state.tradeSide.equals("SELL", ignoreCase = true)) 0xFFEF4444 else 0xFF22C55E
                        )
                        val pnlColor = Color(if (pnl < 0.0) 0xFFDC2626 else 0xFF16A34A)
                        // A small per-currency vertical nudge of the P/L text inside its white
                        // box; currencies not listed use the same value as EUR.
                        val pnlTextOffset = when (state.currency.uppercase(Locale.US)) {
                            "USD" -> (-0.2).dp
                            "IDR" -> (-0.8).dp
                            "EUR" -> (-0.7).dp
                            else -> (-0.7).dp
                        }
                        // The 20dp label is moved up by 10dp so its middle sits on entryLineY.
                        Row(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .offset(
                                    x = 8.dp,
                                    y = with(density) { (entryLineY - 10.dp.toPx()).toDp() },
                                )
                                .height(20.dp)
                                .clip(RoundedCornerShape(5.dp))
                                .background(sideColor),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                state.tradeSide.uppercase(Locale.US) +
                                    (if (state.tradeStrategy.isNotBlank()) " · ${state.tradeStrategy}" else ""),
                                modifier = Modifier.padding(start = 7.dp, end = 7.dp),
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = 1.dp)
                                    .height(16.dp)
                                    .clip(RoundedCornerShape(2.5.dp))
                                    .background(Color.White)
                                    .border(1.5.dp, Color(0xFFD1D5DB), RoundedCornerShape(2.5.dp))
                                    .padding(horizontal = 7.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    compactMoney(pnl, state.currency),
                                    modifier = Modifier.offset(y = pnlTextOffset),
                                    color = pnlColor,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            // The button only calls onCloseTrade; confirming and closing are left
                            // to the caller.
                            Box(
                                modifier = Modifier
                                    .padding(start = 2.5.dp, end = 2.5.dp)
                                    .size(20.dp)
                                    .clickable { onCloseTrade() },
                                contentAlignment = Alignment.Center,
                            ) {
                                // Draws a white disc with a grey ring, and a red X inset 3.5dp
                                // from the edges of the 12dp box.
                                Canvas(modifier = Modifier.size(12.dp)) {
                                    drawCircle(Color.White)
                                    drawCircle(
                                        Color(0xFFD1D5DB),
                                        radius = size.minDimension / 2f - 0.5.dp.toPx(),
                                        style = Stroke(1.dp.toPx()),
                                    )
                                    val dim = size.minDimension
                                    val inset = 3.5.dp.toPx()
                                    val strokeWidth = 1.5.dp.toPx()
                                    val crossColor = Color(0xFFDC2626)
                                    val far = dim - inset
                                    drawLine(
                                        crossColor,
                                        Offset(inset, inset),
                                        Offset(far, far),
                                        strokeWidth,
                                        StrokeCap.Round,
                                    )
                                    drawLine(
                                        crossColor,
                                        Offset(far, inset),
                                        Offset(inset, far),
                                        strokeWidth,
                                        StrokeCap.Round,
                                    )
                                }
                            }
                        }
                    }
                }

                else -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            "Data candle belum tersedia",
                            color = AstroColors.muted,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }

        // ── Candle count + trade levels ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(22.dp)
                .background(Color(0xFF0D1218))
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // total counts every loaded candle, not only the visible slice.
            Text(
                "$total candle · drag & pinch",
                color = AstroColors.mutedDim,
                fontSize = 9.sp,
            )
            Spacer(Modifier.weight(1f))
            // Shown on the same layers as the trade label, using the state's preformatted entry,
            // SL and TP text.
            if (isStandard || selectedKey == "aries") {
                Text(
                    "Entry ${state.entry} · SL ${state.sl} · TP ${state.tp}",
                    color = AstroColors.mutedDim,
                    fontSize = 9.sp,
                )
            }
        }
    }

    // Strategy detail popup overlay
    legendItem?.let { item ->
        StrategyDetailDialog(item = item, onDismiss = { legendItem = null })
    }

    // Marker detail dialog, shown while loading or once a detail is present
    if (markerDetailLoading || markerDetail != null) {
        // Also shown while markerDetailLoading is set and the detail is still null, so the dialog can open
        // before the detail arrives.
        MarkerDetailDialog(
            detail = markerDetail,
            loading = markerDetailLoading,
            onDismiss = onDismissMarkerDetail,
        )
    }
}
