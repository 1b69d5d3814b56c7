package id.astro.trader.ui.screens

import androidx.compose.ui.graphics.Color
import id.astro.trader.data.OperativeDecision
import id.astro.trader.data.operativeLabelText1060
import id.astro.trader.ui.theme.AstroColors
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale

/**
 * Converts offsetMin to seconds, so 180 gives UTC+03:00 and 21:30:00Z shows as "00:30:00". Blank
 * input, an unparsable instant or an offset beyond ±18 hours all yield "--:--:--".
 */
fun brokerClock113(iso: String, offsetMin: Int): String {
    if (iso.isBlank()) return "--:--:--"
    return try {
        val ld = Instant.parse(iso).atOffset(ZoneOffset.ofTotalSeconds(offsetMin * 60))
        String.format(Locale.US, "%02d:%02d:%02d", ld.hour, ld.minute, ld.second)
    } catch (_: Exception) { "--:--:--" }
}

/**
 * Returns an empty string for blank or unparsable input.
 */
internal fun agentAgo113(iso: String): String {
    if (iso.isBlank()) return ""
    return try {
        val tMs = Instant.parse(iso).toEpochMilli()
        // A timestamp in the future counts as 0 seconds ago, so the text never shows a negative
        // age.
        val sAgo = maxOf(0L, (System.currentTimeMillis() - tMs) / 1000)
        when {
            sAgo < 60    -> "$sAgo detik lalu"
            sAgo < 3600  -> "${sAgo / 60} menit lalu"
            sAgo < 86400 -> {
                val jam = sAgo / 3600
                // Leftover minutes within the hour: 5400 s gives "1 jam 30 menit lalu", and 7200 s
                // gives "2 jam lalu".
                val mnt = (sAgo % 3600) / 60
                if (mnt > 0) "$jam jam $mnt menit lalu" else "$jam jam lalu"
            }
            else -> "${sAgo / 86400} hari lalu"
        }
    } catch (_: Exception) { "" }
}

internal fun agentVerdictColor113(v: String): Color = when (v.trim().uppercase()) {
    "SETUJU", "ACC"    -> Color(0xFF3DDC97)
    "TOLAK"            -> Color(0xFFFF5C69)
    "MENGEKSEKUSI",
    "DIEKSEKUSI"       -> Color(0xFFFACC15)
    else               -> AstroColors.muted
}

/**
 * Label per peran agen menurut verdict (tolak/setuju/mengeksekusi).
 * Mengembalikan (label, AgentLabelTint), atau null bila tidak ada label khusus untuk peran/verdict ini.
 */
fun agentRoleLabel1039(
    role: String, verdict: String?, rawVerdict: String,
    dir: String, conf: String, activity: String,
    strategyLabel: String = "",
    liveLines: List<String> = emptyList(),
): Pair<String, AgentLabelTint>? {
    val r  = role.trim()
    val vL = verdict?.trim()?.lowercase() ?: ""
    val rv = rawVerdict.trim().lowercase()
    // Branch order matters. Evaluator is labelled before any verdict is checked. A null or
    // unrecognised verdict reaches the last branch, where only three roles get a label.
    return when {
        r.equals("Evaluator", true) -> "Evaluasi" to AgentLabelTint.NEUTRAL
        vL == "tolak" -> when {
            r.equals("Volatilitas",  true) -> "Tidak Lolos" to AgentLabelTint.NEUTRAL
            r.equals("Probabilitas", true) -> "Tidak Sepakat" to AgentLabelTint.NEUTRAL
            r.equals("Supervisor",   true) -> "Tahan" to AgentLabelTint.NEUTRAL
            r.equals("Eksekutor",    true) -> "Siaga" to AgentLabelTint.NEUTRAL
            r.equals("Regime",       true) -> if (isRegimeFlat1060(activity, liveLines)) "FLAT" to AgentLabelTint.NEUTRAL else "Netral" to AgentLabelTint.NEUTRAL
            else -> "Netral" to AgentLabelTint.NEUTRAL
        }
        vL == "setuju" -> when {
            // This must precede the general Berita branch. A raw "agree" is labelled by the
            // activity text, not by direction.
            r.equals("Berita", true) && rv == "agree" -> when {
                activity.contains("tidak bisa diambil") -> "Scanning" to AgentLabelTint.NEUTRAL
                else -> "Clear" to AgentLabelTint.NEUTRAL
            }
            r.equals("Berita",       true) -> when (dir) {
                "BUY"  -> "Buy" to AgentLabelTint.BUY
                "SELL" -> "Sell" to AgentLabelTint.SELL
                else   -> "Clear" to AgentLabelTint.NEUTRAL
            }
            r.equals("Probabilitas", true) -> {
                val e = if (dir == "BUY") "Buy" else if (dir == "SELL") "Sell" else ""
                when {
                    e.isEmpty()      -> "Menunggu" to AgentLabelTint.NEUTRAL
                    conf.isEmpty()   -> e to agentTintOf(dir)
                    // Longer confidence text is appended without brackets: "72.5%" gives "Buy
                    // 72.5%", while "85%" gives "Buy (85%)".
                    conf.length > 3  -> "$e $conf" to agentTintOf(dir)
                    else             -> "$e ($conf)" to agentTintOf(dir)
                }
            }
            r.equals("Supervisor",   true) -> when (dir) {
                "BUY"  -> "ACC Buy" to AgentLabelTint.BUY
                "SELL" -> "ACC Sell" to AgentLabelTint.SELL
                else   -> "ACC" to AgentLabelTint.NEUTRAL
            }
            r.equals("Eksekutor",    true) -> when (dir) {
                "BUY"  -> "Eksekusi Buy" to AgentLabelTint.EXECUTE
                "SELL" -> "Eksekusi Sell" to AgentLabelTint.EXECUTE
                else   -> "Eksekusi" to AgentLabelTint.EXECUTE
            }
            r.equals("Volatilitas",  true) -> "Lolos" to AgentLabelTint.NEUTRAL
            r.equals("Teknikal",     true) -> when {
                // A non-blank strategy label replaces the Buy/Sell text but keeps the direction
                // tint.
                dir == "BUY" && strategyLabel.trim().isNotBlank() -> strategyLabel.trim() to AgentLabelTint.BUY
                dir == "BUY"  -> "Buy" to AgentLabelTint.BUY
                dir == "SELL" && strategyLabel.trim().isNotBlank() -> strategyLabel.trim() to AgentLabelTint.SELL
                dir == "SELL" -> "Sell" to AgentLabelTint.SELL
                else          -> "Netral" to AgentLabelTint.NEUTRAL
            }
            else -> when (dir) {
                "BUY"  -> "Buy" to AgentLabelTint.BUY
                "SELL" -> "Sell" to AgentLabelTint.SELL
                else   -> "Netral" to AgentLabelTint.NEUTRAL
            }
        }
        vL == "mengeksekusi" -> when (dir) {
            "BUY"  -> "Eksekusi Buy" to AgentLabelTint.EXECUTE
            "SELL" -> "Eksekusi Sell" to AgentLabelTint.EXECUTE
            else   -> "Eksekusi" to AgentLabelTint.EXECUTE
        }
        else -> when {
            r.equals("Supervisor",   true) -> "Waiting" to AgentLabelTint.NEUTRAL
            r.equals("Eksekutor",    true) -> "Waiting" to AgentLabelTint.NEUTRAL
            r.equals("Probabilitas", true) -> "Menunggu" to AgentLabelTint.NEUTRAL
            else                           -> null
        }
    }
}

/**
 * Label keputusan LLM untuk kartu Supervisor/Eksekutor.
 * Hanya pada mode "full" dengan validator LLM lolos; peran lain mendapat null.
 */
fun llmCardLabel1055(
    role: String,
    engineMode: String,
    llmAction: String?,
    llmValidatorOk: Boolean,
    ruleLabel: Pair<String, AgentLabelTint>?,
): Pair<String, AgentLabelTint>? {
    // No LLM label unless the mode is "full", the validator passed and the action is non-empty.
    if (engineMode != "full") return null
    if (!llmValidatorOk) return null
    val a = llmAction?.trim()?.uppercase() ?: ""
    if (a.isEmpty()) return null

    return when {
        role.equals("Supervisor", true) -> when (a) {
            "BUY"   -> "ACC Buy" to AgentLabelTint.BUY
            "SELL"  -> "ACC Sell" to AgentLabelTint.SELL
            "HOLD", "NEUTRAL", "CLOSE" -> "Diam" to AgentLabelTint.NEUTRAL
            else -> null
        }
        role.equals("Eksekutor", true) -> when (a) {
            "BUY"  -> if (ruleLabel?.first == "Eksekusi Buy")
                          "Eksekusi Buy" to AgentLabelTint.EXECUTE
                      else "Siaga" to AgentLabelTint.NEUTRAL
            "SELL" -> if (ruleLabel?.first == "Eksekusi Sell")
                          "Eksekusi Sell" to AgentLabelTint.EXECUTE
                      else "Siaga" to AgentLabelTint.NEUTRAL
            "HOLD", "NEUTRAL", "CLOSE" -> "Siaga" to AgentLabelTint.NEUTRAL
            else -> null
        }
        else -> null
    }
}

fun llmModalVerdict1059(
    role: String,
    engineMode: String,
    llmAction: String?,
    llmValidatorOk: Boolean,
    ruleLabel: Pair<String, AgentLabelTint>?,
    ruleFallbackText: String,
    monitorVonis: String,
    monitorSkor: String,
    monitorStrategi: String,
    standby: Boolean,
    unconfirmed: Boolean,
): ModalLlmVerdict1059? {
    // Standby and unconfirmed states suppress the verdict before the LLM gate is consulted.
    if (standby || unconfirmed) return null
    val gate = llmCardLabel1055(role, engineMode, llmAction, llmValidatorOk, ruleLabel)
        ?: return null
    // Takes the first non-blank of rule label, fallback text, then monitor verdict, and uses "—"
    // when all are blank.
    val vLabel = ruleLabel?.first?.takeIf { it.isNotBlank() }
        ?: ruleFallbackText.takeIf { it.isNotBlank() }
        ?: monitorVonis.takeIf { it.isNotBlank() }
        ?: "—"
    // Strategy comes before score, and blank parts are dropped so no empty separators appear.
    // Example: "Sensor rule: ACC Buy · Breakout · 80".
    val sensorParts = listOf(monitorStrategi, monitorSkor).filter { it.isNotBlank() }
    val sensor = buildString {
        append("Sensor rule: ")
        append(vLabel)
        if (sensorParts.isNotEmpty()) {
            append(" · ")
            append(sensorParts.joinToString(" · "))
        }
    }
    return ModalLlmVerdict1059(
        "Keputusan LLM: ${gate.first}",
        gate.second,
        sensor,
        "Data sensor rule terakhir",
        "Sensor rule",
    )
}

/**
 * Label operasional (ACC Buy / Eksekusi Sell / Tolak / …) dari keputusan operatif.
 */
fun operativeCardLabel1060(
    role: String,
    operative: OperativeDecision?,
): Pair<String, AgentLabelTint>? {
    val op = operative ?: return null
    val txt = operativeLabelText1060(role, op) ?: return null
    val isExec = role.trim().equals("Eksekutor", true)
    // A blocked decision is always neutral, whatever its action.
    if (op.blockedBy != null) return txt to AgentLabelTint.NEUTRAL
    // Locale.US keeps uppercasing independent of the device locale.
    val act = op.action.trim().uppercase(Locale.US)
    // The action decides the tint before the label text does. The text cases apply only when the
    // action is neither BUY nor SELL. Eksekutor gets EXECUTE for either direction.
    val tint = when {
        act == "BUY"  -> if (isExec) AgentLabelTint.EXECUTE else AgentLabelTint.BUY
        act == "SELL" -> if (isExec) AgentLabelTint.EXECUTE else AgentLabelTint.SELL
        txt == "Eksekusi Buy"  -> AgentLabelTint.EXECUTE
        txt == "Eksekusi Sell" -> AgentLabelTint.EXECUTE
        txt == "ACC Buy"       -> AgentLabelTint.BUY
        txt == "ACC Sell"      -> AgentLabelTint.SELL
        txt == "Tolak"         -> AgentLabelTint.SELL
        else                   -> AgentLabelTint.NEUTRAL
    }
    return txt to tint
}

/** Baris sensor rule dari blok rule keputusan operatif; kosong bila tidak ada verdict rule. */
fun operativeRuleSensorLine1060(op: OperativeDecision): String {
    val r = op.rule ?: return ""
    val conf = r.verdict.trim()
    if (conf.isBlank()) return ""
    val parts = listOf(
        r.strategy.trim(),
        if (r.score > 0) "${r.score}/100" else "",
    ).filter { it.isNotBlank() }
    return buildString {
        append("Sensor rule: ")
        append(conf)
        if (parts.isNotEmpty()) {
            append(" · ")
            append(parts.joinToString(" · "))
        }
    }
}
