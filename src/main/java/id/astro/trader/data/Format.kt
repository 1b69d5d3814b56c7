package id.astro.trader.data

import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.abs

/** Format angka dengan separator ribuan gaya US (koma), dua desimal, dan prefix $. */
fun money(amount: Double, decimals: Int = 2): String {
    // The sign goes before the symbol: -1234.5 → "-$1,234.50".
    val sign = if (amount < 0) "-" else ""
    return sign + "$" + format(abs(amount), decimals)
}

fun format(amount: Double, decimals: Int = 2): String {
    val pattern = if (decimals > 0) "#,##0." + "0".repeat(decimals) else "#,##0"
    val f = DecimalFormat(pattern)
    val symbols = f.decimalFormatSymbols
    // Separators are set explicitly so the output does not follow the device locale.
    symbols.decimalSeparator = '.'
    symbols.groupingSeparator = ','
    f.decimalFormatSymbols = symbols
    return f.format(amount)
}

/** "+$..." untuk nilai positif, "-$..." untuk negatif. */
fun signedMoney(amount: Double, decimals: Int = 2): String {
    // Zero counts as positive and gets "+".
    val prefix = if (amount >= 0) "+" else "-"
    return prefix + "$" + format(abs(amount), decimals)
}

/**
 * Normalisasi ISO mata uang untuk keputusan format/simbol.
 * Jangan jatuh ke "$" hanya karena kode tidak dikenal (mis. "NOTE").
 */
fun normalizeCurrencyCode(code: String): String {
    val c = code.trim().uppercase(Locale.US)
    // "UNKNOWN" and blank both map to "", which the callers format without any symbol.
    return if (c.isBlank() || c == "UNKNOWN") "" else c
}

/**
 * Format nilai uang sesuai kode mata uang. Diberi simbol lalu pemisah
 * gaya Amerika (koma ribuan, titik desimal): $100,000.00. Untuk IDR tidak
 * punya desimal (ditampilkan bulat dengan pemisah "."). Tambah currency lain
 * dengan menambah case di sini. Kode tidak dikenal → tampilkan kode + angka.
 */
fun money(amount: Double, currency: String, decimals: Int? = null): String {
    val cur = normalizeCurrencyCode(currency)
    val sign = if (amount < 0) "-" else ""
    val a = abs(amount)
    // An explicit decimals argument wins; otherwise IDR shows whole units and the others show two.
    val dec = decimals ?: if (cur == "IDR") 0 else 2
    return when (cur) {
        "USD" -> sign + "$" + format(a, dec)
        "EUR" -> sign + "\u20AC" + format(a, dec)        // €
        "IDR" -> sign + "Rp" + formatIdr(a, dec)
        "" -> sign + format(a, dec)
        else -> sign + "$cur " + format(a, dec)          // kode tak dikenal, jangan asal "$"
    }
}

/** Hanya simbol mata uang berdasarkan kode (bukan nilai uang). */
fun currencySymbol(currency: String): String = when (normalizeCurrencyCode(currency)) {
    "USD" -> "$"
    "EUR" -> "\u20AC"
    "IDR" -> "Rp"
    else -> ""
}

/** "+..." untuk nilai positif, "-..." untuk negatif, sesuai mata uang. */
fun signedMoney(amount: Double, currency: String, decimals: Int? = null): String {
    val prefix = if (amount >= 0) "+" else "-"
    val cur = normalizeCurrencyCode(currency)
    val a = abs(amount)
    val dec = decimals ?: if (cur == "IDR") 0 else 2
    return when (cur) {
        "USD" -> prefix + "$" + format(a, dec)
        "EUR" -> prefix + "\u20AC" + format(a, dec)
        "IDR" -> prefix + "Rp" + formatIdr(a, dec)
        "" -> prefix + format(a, dec)
        else -> prefix + cur + " " + format(a, dec)
    }
}

/**
 * Format angka gaya Indonesia: ribuan pakai "." (titik) dan desimal pakai ","
 * (koma), mis. 1.500.000 atau 8.575.900,00.
 */
fun formatIdr(amount: Double, decimals: Int = 0): String {
    // With no decimals the pattern has no decimal point: 1500000 → "1.500.000".
    val pattern = if (decimals > 0) "#,##0." + "0".repeat(decimals) else "#,##0"
    val f = DecimalFormat(pattern)
    val symbols = f.decimalFormatSymbols
    symbols.groupingSeparator = '.'
    symbols.decimalSeparator = ','
    f.decimalFormatSymbols = symbols
    return f.format(amount)
}

/**
 * Parse angka gaya Indonesia → Double. Koma = desimal, titik = ribuan.
 * Tanpa titik/koma → angka bulat biasa.
 * Contoh: "1.500.000" → 1500000, "8.575.900,50" → 8575900.5, "100,5" → 100.5
 */
fun parseIdNumber(raw: String): Double? {
    // Spaces and non-breaking spaces are dropped, so "1 500" parses as 1500.
    var s = raw.trim().replace(" ", "").replace("\u00A0", "")
    if (s.isEmpty()) return null
    val neg = s.startsWith("-")
    if (neg) s = s.drop(1)
    if (s.isEmpty()) return null
    // Koma sebagai pemisah desimal, titik sebagai pemisah ribuan
    val hasDot = s.contains('.')
    val hasComma = s.contains(',')
    val normalized = when {
        hasDot && hasComma -> {
            // Gaya Indonesia: "1.234,56" — titik = ribuan, koma = desimal
            // Gaya Amerika: "100,000.50" — koma = ribuan, titik = desimal
            if (s.lastIndexOf('.') > s.lastIndexOf(',')) {
                // Amerika
                s.replace(",", "")
            } else {
                // Indonesia
                s.replace(".", "").replace(',', '.')
            }
        }
        hasDot -> {
            val parts = s.split('.')
            // Dot-only input in which every group after the first has three digits is read as
            // thousands: "1.500.000" → 1500000, but "1.5" → 1.5 and "1.500" → 1500.
            if (parts.size > 1 && parts.drop(1).all { it.length == 3 }) {
                parts.joinToString("")
            } else {
                s
            }
        }
        // A lone comma is always decimal, so "1,500" → 1.5.
        hasComma -> s.replace(',', '.')
        else -> s
    }
    // The sign is put back after normalizing; anything still non-numeric yields null.
    return (("-".takeIf { neg } ?: "") + normalized).toDoubleOrNull()
}
