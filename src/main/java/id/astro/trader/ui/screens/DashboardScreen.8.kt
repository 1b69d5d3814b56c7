package id.astro.trader.ui.screens

import androidx.compose.ui.graphics.Color
import id.astro.trader.data.LlmDecision
import id.astro.trader.data.OperativeDecision
import id.astro.trader.data.isoEpoch1060
import id.astro.trader.data.wibWallToBrokerClock1058
import id.astro.trader.ui.theme.AstroColors
import java.util.Locale

/**
 * Vonis operatif untuk modal detail agen; null saat standby, belum terkonfirmasi, atau tanpa label kartu.
 */
fun operativeModalVerdict1060(
    role: String,
    operative: OperativeDecision?,
    ruleLabel: Pair<String, AgentLabelTint>?,
    ruleFallbackText: String,
    monitorVonis: String,
    monitorSkor: String,
    monitorStrategi: String,
    standby: Boolean,
    unconfirmed: Boolean,
): ModalLlmVerdict1059? {
    val op = operative ?: return null
    if (standby || unconfirmed) return null
    // If the role has no card label, no modal verdict is shown.
    val row = operativeCardLabel1060(role, op) ?: return null
    val v = row.first
    val tint = row.second
    val labelSensor = "Sensor rule"
    // The source check ignores case and surrounding spaces.
    val fromLlm = op.source.trim().lowercase(Locale.US) == "llm"
    // Order matters here. A block wins over "Tolak", and "Tolak" wins over the LLM/other split.
    val vonis = if (op.blockedBy != null) {
        val detail = op.blockedBy.reason.trim()
        val text = if (detail.isBlank()) v else "$v — $detail"
        // A block overrides everything else and returns early. It uses a neutral tint instead of
        // the row's tint, and it shows the sensor line whatever the source.
        return ModalLlmVerdict1059(
            text,
            AgentLabelTint.NEUTRAL,
            operativeRuleSensorLine1060(op),
            "Data sensor rule terakhir",
            labelSensor,
        )
    } else if (v == "Tolak") {
        val reason = op.rejectionReason.trim()
        if (reason.isBlank()) "Keputusan LLM: Tolak" else "Keputusan LLM: Tolak — $reason"
    } else if (fromLlm) {
        "Keputusan LLM: $v"
    } else {
        "Keputusan: $v"
    }
    // LLM verdicts carry the deterministic sensor line; other sources show the verdict row instead.
    return ModalLlmVerdict1059(
        vonis,
        tint,
        if (fromLlm) operativeRuleSensorLine1060(op) else "",
        if (fromLlm) "Data sensor rule terakhir" else "Data nyata terakhir",
        if (fromLlm) labelSensor else "Vonis",
    )
}

/**
 * Blok "Penilaian LLM" tampil bila sumber operatif LLM, ada `llm_decision`, dan waktunya
 * cocok dengan waktu LLM operatif (atau salah satunya kosong).
 */
fun operativeLlmDetailVisible1060(
    operative: OperativeDecision?,
    llmDecision: LlmDecision?,
): Boolean {
    val op = operative ?: return false
    // Only on the LLM path, and only when an llm_decision exists.
    if (op.source.trim().lowercase(Locale.US) != "llm") return false
    val cur = llmDecision ?: return false
    val opAt = op.llm?.at?.trim().orEmpty()
    val latAt = cur.at.trim()
    // If either timestamp is blank, they count as matching, so the block still shows.
    return opAt.isBlank() || latAt.isBlank() || opAt == latAt
}

/** True when the activity or any live line starts with "Regime FLAT". */
fun isRegimeFlat1060(activity: String, liveLines: List<String> = emptyList()): Boolean {
    if (activity.trim().startsWith("Regime FLAT", ignoreCase = true)) return true
    return liveLines.any { it.trim().startsWith("Regime FLAT", ignoreCase = true) }
}

/** Rewrites a "Regime TOLAK (FLAT) — diizinkan untuk …" line into the "Regime FLAT" form. */
fun normalizeRegimeGateLine1060(line: String): String {
    // The pattern is anchored at both ends and ignores case. If the line does not match, it is
    // returned as given, without trimming.
    val m = Regex("""^Regime TOLAK \(FLAT\) — diizinkan untuk (.*)$""", RegexOption.IGNORE_CASE).find(line.trim())
    val action = m?.groupValues?.get(1) ?: return line
    return "Regime FLAT — diizinkan untuk $action"
}

/** Header with the note's broker clock; omit bracket when clock is missing or its M5 bar matches current bar. */
fun llmNoteHeader1060(
    noteBarTs: String,
    noteAt: String,
    currentBarTs: String,
    brokerOffsetMin: Int,
): String {
    val noteBarEpoch = isoEpoch1060(noteBarTs)
    val noteAtEpoch = isoEpoch1060(noteAt)
    val curBarEpoch = isoEpoch1060(currentBarTs)
    // The clock comes from the first source that works: the bar timestamp, then noteAt as ISO,
    // then noteAt read as WIB wall time.
    val clockFromBar = when {
        noteBarEpoch != null -> brokerClock113(noteBarTs, brokerOffsetMin).take(5)
        noteAtEpoch != null -> brokerClock113(noteAt, brokerOffsetMin).take(5)
        noteAt.isNotBlank() -> wibWallToBrokerClock1058(noteAt, brokerOffsetMin).take(5)
        else -> ""
    }.takeIf { it.isNotBlank() && it != "--:--" }
    if (clockFromBar == null) return "Penilaian LLM"
    // M5 bucket = epoch / 300
    val sameM5 = when {
        noteBarEpoch != null -> {
            // Epochs are grouped into 300-second M5 bars. For example, 1700000100 / 300 = 5666667.
            // If the current bar does not parse, curM5 is null, the values never match, and the
            // bracket is shown.
            val noteM5 = noteBarEpoch / 300L
            val curM5 = curBarEpoch?.let { it / 300L }
            noteM5 == curM5
        }
        noteAtEpoch != null -> {
            val noteM5 = noteAtEpoch / 300L
            val curM5 = curBarEpoch?.let { it / 300L }
            noteM5 == curM5
        }
        else -> false
    }
    return if (sameM5) "Penilaian LLM" else "Penilaian LLM ($clockFromBar)"
}

fun modalVerdictPrefix1058(role: String): String =
    when {
        role.equals("Supervisor", ignoreCase = true) -> "Vonis: "
        role.equals("Eksekutor", ignoreCase = true) -> "Vonis: "
        else -> "Sensor rule: "
    }

/** Label for the deterministic sensor line — "Vonis" when the row IS the operative verdict. */
fun modalVonisRowLabel1058(role: String, modalLlmPresent: Boolean): String =
    if (!modalLlmPresent && (role.equals("Supervisor", ignoreCase = true) || role.equals("Eksekutor", ignoreCase = true))) {
        "Vonis"
    } else {
        "Sensor rule"
    }

/**
 * Any direction other than exactly "SELL", including a blank one, gets the BUY tint.
 */
private fun agentTintOf(dir: String): AgentLabelTint =
    if (dir == "SELL") AgentLabelTint.SELL else AgentLabelTint.BUY

private fun agentCardMark114(
    label: String,
    rawMark: String,
    inPosition: Boolean,
    role: String = "",
): Pair<String, Color> {
    // While in a position, the card is always muted "…", whatever the label says.
    if (inPosition) return "…" to AstroColors.muted
    val l = label.trim()
    if (l == "Diam" || l == "Siaga") return "…" to AstroColors.muted
    when {
        // These Supervisor checks must come before the generic label checks. Otherwise "Tahan"
        // would get ✕, and "ACC Buy" would get ▲ from the " Buy" suffix rule.
        role.equals("Supervisor", ignoreCase = true) && l == "ACC Buy" -> return "▶" to Color(0xFF3DDC97)
        role.equals("Supervisor", ignoreCase = true) && l == "ACC Sell" -> return "▶" to Color(0xFF3DDC97)
        role.equals("Supervisor", ignoreCase = true) && l == "Tahan" -> return "❚❚" to Color(0xFFFF5C69)
    }
    when {
        // An explicit raw mark overrides any direction read from the label text.
        rawMark == "▲" -> return "▲" to Color(0xFF3DDC97)
        rawMark == "▼" -> return "▼" to Color(0xFFFF5C69)
    }
    when {
        l == "Buy" || l.startsWith("Buy ") || l.endsWith(" Buy") -> return "▲" to Color(0xFF3DDC97)
        l == "Sell" || l.startsWith("Sell ") || l.endsWith(" Sell") -> return "▼" to Color(0xFFFF5C69)
    }
    when (label.trim()) {
        "Eksekusi", "ACC", "Lolos" -> return "✓" to Color(0xFF3DDC97)
        "Tidak Sepakat", "Tolak", "Tidak Lolos", "Tahan" -> return "✕" to Color(0xFFFF5C69)
    }
    return "…" to AstroColors.muted
}

private fun monitorRowValue1039(rowLabel: String, value: String): String {
    val v = value.trim().uppercase()
    val dir = when {
        v.endsWith(" BUY") -> "BUY"
        v.endsWith(" SELL") -> "SELL"
        else -> ""
    }
    // For example, "setuju sell " becomes core "SETUJU" and dir "SELL". A bare "SETUJU" has no
    // direction, so rows that need one return the raw value.
    val core = v.removeSuffix(" BUY").removeSuffix(" SELL").trim()
    // Any other core value, including a blank one, is returned unchanged, in its original casing.
    if (core != "SETUJU" && core != "TOLAK" && core != "MENUNGGU") return value
    // Matching on the row label ignores case and surrounding spaces.
    return when (rowLabel.trim().lowercase()) {
        "supervisor" -> when {
            core == "SETUJU" && dir == "BUY" -> "ACC Buy"
            core == "SETUJU" && dir == "SELL" -> "ACC Sell"
            core == "TOLAK" -> "Tahan"
            core == "MENUNGGU" -> "Waiting"
            else -> value
        }
        "berita" -> when {
            core == "SETUJU" && dir == "BUY" -> "Buy"
            core == "SETUJU" && dir == "SELL" -> "Sell"
            core == "SETUJU" -> "Clear"
            core == "MENUNGGU" -> "Scanning"
            else -> value
        }
        "teknikal", "regime" -> when {
            core == "SETUJU" && dir == "BUY" -> "Buy"
            core == "SETUJU" && dir == "SELL" -> "Sell"
            core == "TOLAK" -> "Netral"
            core == "MENUNGGU" -> "Scanning"
            else -> value
        }
        "probabilitas" -> when {
            core == "SETUJU" && dir == "BUY" -> "Buy"
            core == "SETUJU" && dir == "SELL" -> "Sell"
            core == "TOLAK" -> "Tidak Sepakat"
            core == "MENUNGGU" -> "Menunggu"
            else -> value
        }
        "volatilitas" -> when (core) {
            "SETUJU" -> "Lolos"
            "TOLAK" -> "Tidak Lolos"
            "MENUNGGU" -> "Scanning"
            else -> value
        }
        "evaluator" -> "Evaluasi"
        "eksekutor" -> when {
            core == "SETUJU" && dir == "BUY" -> "Eksekusi Buy"
            core == "SETUJU" && dir == "SELL" -> "Eksekusi Sell"
            core == "TOLAK" -> "Siaga"
            core == "MENUNGGU" -> "Waiting"
            else -> value
        }
        else -> value
    }
}
