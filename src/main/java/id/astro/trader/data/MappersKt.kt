package id.astro.trader.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

// Mapping id agen -> nama pendek.
private val AGENT_SHORT_112: Map<String, String> = mapOf(
    "aries_breakout_structure" to "Eksekutor",
    "cancer_trend_persistence" to "Regime",
    "cheva_momentum_breakout" to "Teknikal",
    "libra_expansion_breakout" to "Berita",
    "nathan_donchian_breakout" to "Volatilitas",
    "niejar_trend_breakout" to "Supervisor",
    "rauza_vwap_pullback" to "Probabilitas",
    "virgo_momentum_persistence" to "Evaluator",
    "astro_trader" to ""
)

private fun JSONObject.str(key: String, fallback: String = ""): String =
    if (has(key) && !isNull(key)) optString(key, fallback) else fallback

// String yang sudah di-trim; teks "null" (tanpa peduli huruf besar/kecil) diperlakukan sebagai kosong.
fun JSONObject.optNullableString(key: String, fallback: String = ""): String {
    if (has(key) && !isNull(key)) {
        val s = optString(key, fallback).trim()
        if (!s.equals("null", ignoreCase = true)) return s
    }
    return fallback
}

fun JSONObject.optNullableStringOrNull(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val s = optString(key, "").trim()
    return if (s.isEmpty() || s.equals("null", ignoreCase = true)) null else s
}

private fun JSONObject.dbl(key: String, fallback: Double = 0.0): Double = when {
    !has(key) || isNull(key) -> fallback
    else -> when (val v = opt(key)) {
        is Number -> v.toDouble()
        is String -> v.replace(",", ".").toDoubleOrNull() ?: fallback
        else -> fallback
    }
}

private fun JSONObject.dblOrNull(key: String): Double? =
    if (!has(key) || isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

private fun JSONObject.intv(key: String, fallback: Int = 0): Int =
    if (!has(key) || isNull(key)) fallback else optInt(key, fallback)

private fun JSONObject.obj(key: String): JSONObject? =
    if (!has(key) || isNull(key)) null else optJSONObject(key)

private fun JSONObject.arr(key: String): JSONArray =
    if (!has(key) || isNull(key)) JSONArray() else (optJSONArray(key) ?: JSONArray())

// Nilai mentah sebagai teks; angka bulat (di bawah 1e15) ditulis tanpa desimal.
private fun rawValueString(o: JSONObject, key: String): String {
    if (!o.has(key) || o.isNull(key)) return ""
    val raw = o.opt(key) ?: return ""
    if (raw is Number) {
        val d = raw.toDouble()
        return if (d == kotlin.math.floor(d) && abs(d) < 1e15) d.toLong().toString() else String.format(Locale.US, "", d).trimEnd('0').trimEnd(*charArrayOf())
    }
    return raw.toString()
}

private fun tradeIdList(arr: JSONArray): List<String> =
    (0 until arr.length()).mapNotNull {
        val raw = arr.opt(it) ?: return@mapNotNull null
        when (raw) {
            is Number -> {
                val d = raw.toDouble()
                if (d == kotlin.math.floor(d)) d.toLong().toString() else d.toString()
            }
            else -> raw.toString()
        }.trim().ifBlank { null }
    }

private fun parseEvidenceTrades(arr: JSONArray): List<EvidenceTrade> =
    (0 until arr.length()).mapNotNull {
        val o = arr.optJSONObject(it) ?: return@mapNotNull null
        val id = o.str("trade_id").ifBlank { o.str("") }.ifBlank { o.str("position_id") }
        if (id.isBlank()) return@mapNotNull null
        EvidenceTrade(
            tradeId = id,
            side = o.str("side"),
            result = o.str("result").ifBlank { o.str("outcome") },
            impact = if (!o.has("") || o.isNull("")) null else o.dbl(""),
            r = if (!o.has("") || o.isNull("")) (if (!o.has("actual_r") || o.isNull("actual_r")) null else o.dbl("actual_r")) else o.dbl("")
        )
    }

// evidence_trades bisa berada di top-level, di dalam objek "evidence", atau di field trades.
private fun findEvidenceTrades(o: JSONObject): List<EvidenceTrade> = when {
    o.has("evidence_trades") && !o.isNull("evidence_trades") ->
        parseEvidenceTrades(o.arr("evidence_trades"))
    o.obj("evidence")?.let { it.has("trades") && !it.isNull("trades") } == true ->
        parseEvidenceTrades(o.obj("evidence")!!.arr("trades"))
    o.has("trades") && !o.isNull("trades") -> parseEvidenceTrades(o.arr("trades"))
    else -> emptyList()
}

// Contoh trade dari array example_trades; trade_id dibaca mentah lewat rawValueString().
private fun parseExampleTrades(o: JSONObject): List<ExampleTrade> =
    o.arr("example_trades").let { arr ->
        (0 until arr.length()).mapNotNull {
            val t = arr.optJSONObject(it) ?: return@mapNotNull null
            val id = rawValueString(t, "trade_id").ifBlank { return@mapNotNull null }
            ExampleTrade(
                tradeId = id,
                open = t.str("date"),
                close = t.str("close_time"),
                reason = t.str("strategy"),
                holdHours = t.dblOrNull(""),
                impactR = t.dblOrNull("")
            )
        }
    }

private fun evidenceTruncated(o: JSONObject): Boolean =
    o.obj("evidence")?.optBoolean("evidence_truncated", false) ?: false

private fun parseEvidenceMeta(o: JSONObject): Triple<List<String>, Int, Double?> {
    val ev = o.obj("evidence")
    if (ev != null) {
        val ids = tradeIdList(ev.arr("trade_ids"))
        val total = ev.intv("", ids.size)
        val avgImpact = ev.dblOrNull("avg_r_impact")
        return Triple(ids, total, avgImpact)
    }

    val ids = if (o.has("trade_ids") && !o.isNull("trade_ids")) tradeIdList(o.arr("trade_ids")) else emptyList()
    return Triple(ids, ids.size, null)
}

private fun pctText(value: Double): String {
    val rounded = value.toInt()
    val label = if (abs(value - rounded) < 0.0001) "$rounded" else String.format(Locale.US, "", value)
    return "$label%"
}

private fun pfText(raw: Any?): String = when (raw) {
    is Number -> {
        val v = raw.toDouble()
        when {
            v <= 0.0 -> "0"
            v.isInfinite() -> ""
            else -> String.format(Locale.US, "", v).trimEnd('0').trimEnd(*charArrayOf())
        }
    }
    is String -> raw.ifBlank { "-" }
    else -> "-"
}

private fun wibDayIndex(): Int =
    (Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00")).get(Calendar.DAY_OF_WEEK) + 5) % 7

private fun wibNow(): String {
    val fmt = SimpleDateFormat("", Locale.US)
    fmt.timeZone = TimeZone.getTimeZone("Asia/Jakarta")
    return fmt.format(Date())
}
