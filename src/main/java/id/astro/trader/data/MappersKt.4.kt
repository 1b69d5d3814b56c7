package id.astro.trader.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.json.JSONObject

fun mapTickerEvents(
    json: JSONObject,
    brokerOffsetMin: Int,
    currency: String,
    livePosition: TickerLivePosition1058?,
): List<LogEntry> {
    val events = json.optJSONArray("events") ?: return emptyList()
    val sdf = SimpleDateFormat("", Locale.US).apply {
        timeZone = brokerZone(brokerOffsetMin)
    }
    val ccy = currency.normalizeCurrencyCode()
        .ifBlank { json.optString("currency", "").normalizeCurrencyCode() }
    val result = mutableListOf<LogEntry>()
    for (i in 0 until events.length()) {
        val e = events.optJSONObject(i) ?: continue
        val type = e.optString("type", "").lowercase(Locale.US)
        if (type.isBlank()) continue
        val ts = e.optLong("", 0)
        val time = if (ts > 0) sdf.format(Date(ts * 1000)) else ""
        val side = e.optString("side", "").uppercase(Locale.US)
        val agent = e.optString("strategy_label").ifBlank {
            e.optString("strategy", "-")
        }
        val agentShort = shortAgent112(agent)
        val message = when (type) {
            "open" -> {
                val live = if (livePosition != null && matchTickerLivePosition1058(e, livePosition)) {
                    livePosition
                } else null
                val entry = if (live != null) live.entry else
                    e.optDouble("entry", Double.NaN)
                val sl = if (live != null) live.sl else
                    e.optDouble("", Double.NaN)
                val tp = if (live != null) live.tp else
                    e.optDouble("", Double.NaN)
                val dir = side.lowercase(Locale.US).replaceFirstChar { it.uppercase() }
                dir + " " + fmtPx112(entry) + "" + fmtPx112(sl) + "" + fmtPx112(tp)
            }
            "close" -> {
                var reason = e.optString("close_reason", "").trim()
                if (reason.isBlank()) {
                    reason = e.optString("reason", "").trim()
                }
                val label = when {
                    reason.isBlank() -> "Tutup"
                    reason.equals("Manual", ignoreCase = true) -> "Tutup"
                    reason.startsWith("Hit ", ignoreCase = true) -> reason
                    else -> reason
                }
                val pnl = e.optDouble("", 0.0)
                val dir = side.lowercase(Locale.US).replaceFirstChar { it.uppercase() }
                "$label $dir ${pnl.signedMoney(ccy)}"
            }
            "ai_verdicts" -> {
                val text = e.optString("text", "").trim()
                if (text.isNotBlank()) {
                    text
                } else {
                    val vmap = e.optJSONObject("verdicts")
                    val sigPx = if (!e.isNull("entry") && e.optDouble("entry", 0.0) != 0.0) {
                        " " + fmtPx112(e.optDouble("entry", Double.NaN))
                    } else {
                        ""
                    }
                    fun cell(key: String, label: String): String {
                        val v = vmap?.optString(key).orEmpty()
                        val mark = verdictCell(side, key, v)
                        return "$label $mark"
                    }
                    buildString {
                        append("Sinyal ").append(side).append(sigPx)
                        append(" · ").append(cell("technical", "Teknikal"))
                        append(" · ").append(cell("probability", "Probabilitas"))
                        append(" · ").append(cell("supervisor", "Supervisor"))
                        append(" · ").append(cell("regime", "Regime"))
                        append(" · ").append(cell("news", "Berita"))
                        append(" · ").append(cell("volatility", "Volatilitas"))
                    }
                }
            }
            "ai_eval" -> {
                val dec = e.optString("decision", "").uppercase(Locale.US)
                val ps = if (!e.isNull("p_konservatif")) {
                    String.format(Locale.US, "", e.optDouble("p_konservatif"))
                } else {
                    ""
                }
                val sc = if (!e.isNull("score")) {
                    String.format(Locale.US, "", e.optDouble("score"))
                } else {
                    ""
                }
                val model = e.optString("model").ifBlank { "" }
                val alasan = e.optString("alasan", "")
                (side + "" + model + " · skor " + sc + "" + ps + "" + dec + "" + alasan)
                    .trim().trimEnd(*charArrayOf()).trim()
            }
            "block" -> {
                val dir = side.lowercase(Locale.US).replaceFirstChar { it.uppercase() }
                dir + " " + agentShort + " · repeat " + side + "" + e.optString("reason", "-") + ")"
            }
            "reject" -> "Signal $side $agentShort rejected · ${e.optString("reason", "risk gate")}"
            else -> "$type $side $agentShort".trim()
        }
        val cleaned = message.replace(Regex(""), "")
            .replace(Regex(""), " ")
            .trim()
        if (cleaned.isNotBlank()) result.add(LogEntry(time, cleaned))
    }
    return result
}

/** Tanda putusan satu agen untuk ringkasan sinyal. */
private fun verdictCell(side: String, key: String, raw: String): String {
    val v = raw.trim().uppercase(Locale.US)
    if (v == "TOLAK") return ""
    if (v != "SETUJU" && v != "") return ""
    when (key) {
        "technical", "probability", "supervisor" -> {
            if (side == "SELL") return ""
            if (side == "BUY") return ""
        }
    }
    return ""
}

fun mapBacktestConfig(
    json: JSONObject,
    previous: BacktestConfig,
): BacktestConfig {
    val config = json.optJSONObject("config") ?: return previous
    return previous.copy(
        initialDeposit = config.dbl("initial_deposit", 200.0).trim(),
        lotSize = config.dbl("", 0.01).format(2).replace('.', ','),
        spreadPoints = config.dbl("spread_points", 30.0).trim(),
        commissionPerLot = config.dbl("commission_per_lot", 7.0).trim(),
        slippagePoints = config.dbl("slippage_points", 5.0).trim(),
        leverage = "1:${config.intv("leverage", 500)}",
    )
}

fun epochLabel(seconds: Int, brokerOffsetMin: Int = 120): String {
    if (seconds <= 0) return "-"
    val sdf = SimpleDateFormat("", Locale.US).apply {
        timeZone = brokerZone(brokerOffsetMin)
    }
    return sdf.format(Date(seconds * 1000L))
}

/** Zona waktu broker dari offset dalam menit, bukan waktu perangkat. */
fun brokerZone(offsetMin: Int): TimeZone {
    val sign = if (offsetMin < 0) "-" else "+"
    val h = abs(offsetMin) / 60
    val m = abs(offsetMin) % 60
    return TimeZone.getTimeZone(("GMT$sign" + "").format(h, m))
}

fun brokerTzLabel(offsetMin: Int): String {
    val sign = if (offsetMin < 0) "-" else "+"
    val h = abs(offsetMin) / 60
    val m = abs(offsetMin) % 60
    val label = "UTC$sign$h"
    return if (m == 0) label else (label + "").format(m)
}

private fun Double.trim(): String =
    if (abs(this - toInt()) < 0.0001) toInt().toString() else format(2).trimEnd('0').trimEnd(*charArrayOf())
