package id.astro.trader.data

import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/** Prefer the latest "Hit" line (e.g. "Hit TP"), else fall back to the most recent line. */
fun mapLogs(json: JSONObject): Pair<String, String> { // returns (time, text)
    val entries = mapLogEntries(json)
    // Matches "Hit" in any case. With no entries, blank time and text are returned.
    val line = entries.lastOrNull { it.text.contains("Hit", ignoreCase = true) }
        ?: entries.lastOrNull()
        ?: LogEntry("", "")
    return line.time to line.text
}

private fun shortAgent112(agent: String): String {
    val raw = agent.trim()
    // The lookup uses the trimmed name. Unmapped names pass through, and blank ones become "-".
    return AGENT_SHORT_112[raw] ?: raw.ifBlank { "-" }
}

private fun shortStrategyLabel(value: String): String =
    when (value.trim().lowercase()) {
        "emabounce" -> "Emabounce"
        "breakout" -> "Breakout"
        "retest" -> "Retest"
        "pullback" -> "Pullback"
        "orderblock" -> "OB"
        "mean_reversion", "meanrev" -> "Meanrev"
        "news" -> "News"
        "manual" -> "Manual"
        "" -> ""
        else -> value.trim().replaceFirstChar { it.uppercase() }
    }

/**
 * A zero price is treated as missing, like NaN.
 */
private fun fmtPx112(v: Double): String =
    if (v.isNaN() || v == 0.0) "-" else String.format(Locale.US, "%.2f", v)

/** Convert signed $ amounts in text (e.g. "+$1482.23") to the broker currency. */
fun normalizeTickerMoney1058(text: String, currency: String): String {
    val brokerCode = normalizeCurrencyCode(currency)
    if (brokerCode.isBlank() || !text.contains("$")) return text
    // Strips thousands commas before parsing, so "+$1,482.23" converts as +1482.23. An unparsable
    // amount keeps the matched text unchanged.
    return Regex("""([+-])\$([0-9][0-9,]*(?:\.[0-9]+)?)""").replace(text) { m ->
        val signed = (if (m.groupValues[1] == "+") "+" else "-") +
            m.groupValues[2].replace(",", "")
        val usd = signed.toDoubleOrNull() ?: return@replace m.value
        signedMoney(usd, brokerCode)
    }
}

fun refreshTickerOpenLine1058(text: String, live: TickerLivePosition1058?): String {
    if (live == null) return text
    val re = Regex("""^(Buy|Sell)\s+[\d,]+\.[0-9]{2}(\s+SL:\s+[\d,]+\.[0-9]{2}\s+TP:\s+[\d,]+\.[0-9]{2})?""")
    val m = re.find(text) ?: return text
    // Prices are rewritten only when the line's side matches the live position.
    if (!m.groupValues[1].equals(live.side, ignoreCase = true)) return text
    val rest = "${m.groupValues[1]} ${fmtPx112(live.entry)} SL: ${fmtPx112(live.sl)} TP: ${fmtPx112(live.tp)}"
    // The anchored pattern replaces the leading side/price part. SL and TP are written even when
    // the line had none, and zero or NaN prices show as "-".
    return re.replaceFirst(text, rest)
}

fun matchTickerLivePosition1058(e: JSONObject, live: TickerLivePosition1058): Boolean {
    val pidRaw = rawValueString(e, "position_id")
    // A position id on both sides decides the match on its own. Only when one is missing do side
    // and entry within 0.01 stand in.
    if (pidRaw.isNotBlank() && live.positionId != null) return pidRaw == live.positionId
    val side = e.optString("side", "").uppercase(Locale.US)
    if (side.isBlank() || !side.equals(live.side, ignoreCase = true)) return false
    val entry = e.optDouble("entry", Double.NaN)
    return !entry.isNaN() && kotlin.math.abs(entry - live.entry) < 0.01
}

fun wibWallToBrokerClock1058(wall: String, offsetMin: Int): String {
    if (wall.isBlank()) return "--:--:--"
    return try {
        val wib = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Jakarta")
        }
        // The wall time is read as Asia/Jakarta time and printed in the broker zone. Any parse or
        // format failure gives the placeholder.
        val tsMs = wib.parse(wall)?.time ?: return "--:--:--"
        SimpleDateFormat("HH:mm:ss", Locale.US).apply {
            timeZone = brokerZone(offsetMin)
        }.format(Date(tsMs))
    } catch (_: Exception) {
        "--:--:--"
    }
}

fun operativeLabelText1060(role: String, operative: OperativeDecision?): String? {
    operative ?: return null
    val r = role.trim()
    val supervisor = r.equals("Supervisor", ignoreCase = true)
    val executor = r.equals("Eksekutor", ignoreCase = true)
    if (!supervisor && !executor) return null
    // A block overrides any explicit label and the action.
    if (operative.blockedBy != null) return if (supervisor) "Tahan" else "Siaga"
    val explicit = if (supervisor) operative.supervisorLabel else operative.executorLabel
    if (explicit.isNotBlank()) return explicit.trim()
    val action = operative.action.trim().uppercase(Locale.US)
    return when {
        action == "BUY" -> if (supervisor) "ACC Buy" else "Eksekusi Buy"
        action == "SELL" -> if (supervisor) "ACC Sell" else "Eksekusi Sell"
        else -> if (supervisor) "Diam" else "Siaga"
    }
}

fun isoEpoch1060(iso: String): Long? {
    if (iso.isBlank()) return null
    return try {
        Instant.parse(iso.trim()).epochSecond
    } catch (_: Exception) {
        null
    }
}

fun sameBar1060(tsSec: Long, barTs: String): Boolean {
    val barEpoch = isoEpoch1060(barTs) ?: return false
    val bar = 300L
    // Integer division puts both times into 300-second buckets, e.g. 1000 and 1199 both give 3, so
    // they count as one bar. An unparsable bar time never matches.
    return (tsSec / bar) == (barEpoch / bar)
}

fun rejectionSummary1061(reason: String, maxLen: Int = 120): String {
    var r = reason.trim().replace(Regex("""\s+"""), " ")
    if (r.isBlank()) return ""
    if (r.length > maxLen) {
        val cut = r.take(maxLen)
        val sp = cut.lastIndexOf(' ')
        // Cuts back to the last space only when it lies past half of maxLen. With maxLen 120 and
        // the last space at 50, the text is cut hard at 120 characters and gets "…".
        r = (if (sp > maxLen / 2) cut.take(sp) else cut) + "…"
    }
    return r
}

fun operativeDecisionLine1060(op: OperativeDecision): String {
    op.blockedBy?.let { b ->
        val reason = b.reason.trim()
        return if (reason.isBlank()) "Tahan" else "Tahan — $reason"
    }
    val role = operativeLabelText1060("Supervisor", op) ?: return ""
    // Computed labels never yield "Tolak", so this branch runs only for an explicit
    // supervisorLabel.
    if (role == "Tolak") {
        val why = rejectionSummary1061(op.rejectionReason)
        val act = op.action.trim().uppercase(Locale.US)
        val base = if (act.isBlank()) "Keputusan LLM: Tolak" else "LLM: $act — Tolak"
        return if (why.isBlank()) base else "$base: $why"
    }
    if (op.source.trim().lowercase(Locale.US) == "llm") {
        val act = op.action.trim().uppercase(Locale.US)
        return if (act.isBlank()) "Keputusan LLM: $role" else "LLM: $act — $role"
    }
    return "Keputusan: $role"
}

fun operativeTickerLine1060(kind: String, text: String, tsSec: Long?, operative: OperativeDecision?): String {
    operative ?: return text
    val k = kind.trim().lowercase(Locale.US)
    // These kinds always pass through unchanged, whatever the decision.
    when (k) {
        "failed", "open", "amend", "block", "close" -> return text
        "power", "llm-guard" -> return text
    }
    val trimmed = text.trim()
    if (k == "llm") {
        val llmAct = Regex("""^LLM:\s*(BUY|SELL|NEUTRAL|HOLD|CLOSE)\b""", RegexOption.IGNORE_CASE)
            .find(trimmed)?.groupValues?.get(1)?.uppercase(Locale.US) ?: return text
        val opAct = operative.action.trim().uppercase(Locale.US)
        val rejected = operativeLabelText1060("Supervisor", operative) == "Tolak"
        val disagree = llmAct != opAct || rejected
        if (!disagree) return text
        // A disagreeing LLM line is replaced only when it falls in the same 5-minute bar as the
        // decision. A null tsSec skips this check.
        if (tsSec != null && !sameBar1060(tsSec, operative.barTs)) return text
        return operativeDecisionLine1060(operative)
    }
    val supInfo = Regex("""^(Supervisor\s*:\s*)ACC\s+(BUY|SELL)\b(.*)$""", RegexOption.IGNORE_CASE)
        .find(trimmed)
    if (supInfo != null) {
        val sideath = supInfo.groupValues[2].uppercase(Locale.US)
        // A side that matches the unblocked decision keeps the original line.
        if (operative.blockedBy == null && operative.action.trim().uppercase(Locale.US) == sideath) {
            return text
        }
        val label = operativeLabelText1060("Supervisor", operative) ?: return text
        val reason = operative.blockedBy?.reason?.trim().orEmpty()
        val suffix = when {
            reason.isNotBlank() -> " — $reason"
            label == "Tolak" -> rejectionSummary1061(operative.rejectionReason).let { w ->
                if (w.isBlank()) "" else " — $w"
            }
            else -> ""
        }
        return "${supInfo.groupValues[1]}$label$suffix — Sensor rule: ACC $sideath${supInfo.groupValues[3]}"
    }
    val exInfo = Regex("""^(Eksekutor\s*:\s*)Siap mengeksekusi\s+(BUY|SELL)\b(.*)$""", RegexOption.IGNORE_CASE)
        .find(trimmed)
    if (exInfo != null) {
        val sideath = exInfo.groupValues[2].uppercase(Locale.US)
        if (operative.blockedBy == null && operative.action.trim().uppercase(Locale.US) == sideath) {
            return text
        }
        val label = operativeLabelText1060("Eksekutor", operative) ?: return text
        val reason = operative.blockedBy?.reason?.trim().orEmpty()
        val suffix = if (reason.isNotBlank()) " — $reason" else ""
        return "${exInfo.groupValues[1]}$label$suffix — Sensor rule: Siap mengeksekusi $sideath${exInfo.groupValues[3]}"
    }
    return text
}
