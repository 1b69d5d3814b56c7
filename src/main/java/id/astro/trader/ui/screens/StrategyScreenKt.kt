package id.astro.trader.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import id.astro.trader.data.BacktestConfig
import id.astro.trader.ui.theme.AstroColors
import java.util.Locale
import org.json.JSONObject

private val chevaStrategyOrder = listOf("breakout", "pullback", "meanrev", "retest", "emabounce", "orderblock")

@Composable
private fun BacktestStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, Arrangement.Top, Alignment.Start) {
        Text(label, color = AstroColors.muted, fontSize = 11.sp)
        Text(value, color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Per-native-strategy config fields that are treated as inert and hidden from the field list.
 */
private fun inertKeysFor(strategyKey: String): Set<String> = when (strategyKey) {
    "cancer_trend_persistence",
    "virgo_momentum_persistence",
    "aries_breakout_structure",
    "libra_expansion_breakout" -> setOf("logic", "trail_enable")
    "niejar_trend_breakout" -> setOf("sl_atr_mult", "tp_atr_mult")
    else -> emptySet()
}

/**
 * Split a strategy's config fields into:
 *  - strategy-specific parameters (everything without a sl_ / tp_ / news_ prefix),
 *  - Guard/TP/News overrides (prefix sl_ / tp_ / news_),
 *  - a third list that is always empty.
 *
 * "enabled", "mode" and any key in [skipKeys] are dropped entirely.
 */
private fun categorizeStrategyFields(
    cfg: List<Pair<String, String>>,
    skipKeys: Set<String> = emptySet()
): Triple<List<Pair<String, String>>, List<Pair<String, String>>, List<Pair<String, String>>> {
    val prefixes = listOf("sl_", "tp_", "news_")
    val regional = ArrayList<Pair<String, String>>()
    val other = ArrayList<Pair<String, String>>()
    val unused = ArrayList<Pair<String, String>>()
    for ((k, v) in cfg) {
        if (k == "enabled" || k == "mode" || k in skipKeys) continue
        if (prefixes.any { k.startsWith(it) }) regional.add(k to v) else other.add(k to v)
    }
    // Strategy parameters come first and the sl_/tp_/news_ overrides second, the reverse of the
    // order they were collected in.
    return Triple(other, regional, unused)
}

private fun jsonToStringMap(obj: JSONObject?): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    if (obj == null) return out
    val keys = obj.keys()
    while (keys.hasNext()) {
        val k = keys.next()
        val v = obj.get(k)
        // JSON nulls are dropped rather than stored as "null". Key order follows obj.keys().
        if (v != JSONObject.NULL) out[k] = v.toString()
    }
    return out
}

private fun isBoolValue(v: String): Boolean = v.equals("true", true) || v.equals("false", true)

private fun fmtBound(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

/**
 * Locale.US keeps a dot decimal separator on every device. For example, 3.456 gives "$3.46".
 */
private fun fmtUsd(v: Double): String = "$" + String.format(Locale.US, "%.2f", v)

private fun chevaParamsFor(sid: String, cfg: List<Pair<String, String>>): List<Pair<String, String>> =
    if (sid == "breakout") cfg.filter { it.first == "breakout_enabled" || it.first == "lookback" || it.first == "body_atr" || it.first == "max_chase_atr" }
    else cfg.filter { it.first.startsWith("${sid}_") }

// Fields that belong to none of the individual Cheva strategies.
private fun chevaSharedParams(cfg: List<Pair<String, String>>): List<Pair<String, String>> {
    // Any field claimed by a Cheva strategy is excluded. For example, "pullback_x" goes to
    // pullback, "lookback" goes to breakout, and an unprefixed "risk" stays shared.
    val specific = chevaStrategyOrder.flatMap { s -> chevaParamsFor(s, cfg).map { it.first } }.toSet()
    return cfg.filter { it.first !in specific }
}
