/*
 * Formats numbers, money, durations and R values into display text, and maps raw verdict and
 * severity strings onto enums. The money helpers normalize the currency code first, and a blank
 * code means no prefix and zero default decimals. The evidence and example-trade text is built
 * from formatR and the role-name lookup.
 */
package id.astro.trader.data

import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.abs

const val CHART_HISTORY_REQUEST_COUNT = 1_440
const val CHART_MIN_HISTORY_CANDLES = 288

fun Double?.formatRorDash(): String = this?.formatR() ?: "-"

/**
 * Trims and lowercases the name with Locale.US, so " Cheva " matches; an unknown name comes back
 * unchanged and untrimmed.
 */
fun agentRoleDisplayName(name: String): String = agentRoleByName[name.trim().lowercase(Locale.US)] ?: name

fun Double.formatDurationMin(): String {
    val total = this.toLong()
    // Zero, negative values and values under one minute (0.5 truncates to 0) give an empty string.
    if (total <= 0L) return ""
    // Splits whole minutes; 1500 gives d=1, h=1, m=0, so the day branch is taken and the minutes
    // are dropped.
    val d = total / 1440L; val h = (total % 1440L) / 60L; val m = total % 60L
    return when {
        d > 0L -> "$d" + "" + h + ""
        h > 0L -> "$h" + "" + m + ""
        else -> "$m" + ""
    }
}

fun Double.format(decimals: Int = 2): String {
    val formatter = DecimalFormat("#,##0." + "0".repeat(decimals))
    // Fixed separators keep the output independent of the device locale.
    val symbols = formatter.decimalFormatSymbols.apply { decimalSeparator = '.'; groupingSeparator = ',' }
    formatter.decimalFormatSymbols = symbols
    return formatter.format(this)
}

fun String.normalizeCurrencyCode(): String = normalizeCurrencyCode(this)

fun Double.signedMoney(currency: String, decimals: Int? = null): String {
    val sign = if (this >= 0.0) "+" else "-"
    val code = normalizeCurrencyCode(currency)
    // An explicit decimals argument wins; otherwise a blank code gives 0 digits and any other code
    // gives 2. Zero takes the plus sign.
    val digits = decimals ?: if (code.isBlank()) 0 else 2
    val absolute = abs(this).format(digits)
    return if (code.isBlank()) "$sign$absolute" else "$sign$code $absolute"
}

fun Double.money(currency: String, decimals: Int? = null): String {
    val code = normalizeCurrencyCode(currency)
    val sign = if (this < 0.0) "-" else ""
    val absolute = abs(this)
    val digits = decimals ?: if (code.isBlank()) 0 else 2
    return if (code.isBlank()) "$sign${absolute.format(digits)}" else "$sign$code ${absolute.format(digits)}"
}

fun Double.formatIdr(decimals: Int = 0): String {
    val pattern = if (decimals > 0) "#,##0.${"0".repeat(decimals)}" else "#,##0"
    val formatter = DecimalFormat(pattern)
    // The dot groups thousands and the comma marks decimals, so 1234567.0 becomes 1.234.567.
    val symbols = formatter.decimalFormatSymbols.apply { groupingSeparator = '.'; decimalSeparator = ',' }
    formatter.decimalFormatSymbols = symbols
    return formatter.format(this)
}

fun tsVerdictOf(raw: String): TsVerdict = when (raw.trim().lowercase(Locale.US)) {
    "tepat" -> TsVerdict.TEPAT
    "merugikan" -> TsVerdict.MERUGIKAN
    "insufficient", "data tidak cukup", "tidak cukup", "data_tidak_cukup" -> TsVerdict.TIDAK_CUKUP
    else -> TsVerdict.UNKNOWN
}

fun severityLevelOf(raw: String): SeverityLevel = when (raw.trim().lowercase(Locale.US)) {
    "tinggi", "high" -> SeverityLevel.TINGGI
    "sedang", "medium" -> SeverityLevel.SEDANG
    else -> SeverityLevel.RENDAH
}

fun evidenceLineText(n: Int, medianRImpact: Double?, avgRImpact: Double?): String =
    "Bukti: $n kejadian" + when {
        medianRImpact != null -> " · dampak median ${medianRImpact.formatR()}/trade"
        avgRImpact != null -> " · dampak rata-rata ${avgRImpact.formatR()}/trade"
        else -> ""
    }

fun formatExampleTrades(examples: List<ExampleTrade>): String? {
    // Skips trades with blank ids and returns null when none remain.
    val parts = examples.mapNotNull { trade ->
        if (trade.tradeId.isBlank()) return@mapNotNull null
        val time = trade.closeTime.ifBlank { trade.date }.trim()
        val at = if (time.isBlank()) "" else ", $time" + ""
        "trade ${trade.tradeId}$at, ${agentRoleDisplayName(trade.strategy)}, ${trade.r?.formatR() ?: "R tak terukur"}"
    }
    return if (parts.isEmpty()) null else "Contoh: ${parts.joinToString("; ")}."
}

fun Double.formatR(): String {
    val n = String.format(Locale.US, "", abs(this)).trimEnd('0').trimEnd(*charArrayOf()).replace('.', ',')
    return (if (this > 0.0) "+" else if (this < 0.0) "-" else "") + n + ""
}

/**
 * The keys are lowercase to match the normalized lookup.
 */
private val agentRoleByName = mapOf(
    "niejar" to "Supervisor",
    "cancer" to "Regime",
    "cheva" to "Teknikal",
    "libra" to "Berita",
    "nathan" to "Volatilitas",
    "rauza" to "Probabilitas",
    "virgo" to "Evaluator",
    "aries" to "Eksekutor",
)
