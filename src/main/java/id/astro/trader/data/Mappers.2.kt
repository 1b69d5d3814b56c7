package id.astro.trader.data

import java.util.Locale
import org.json.JSONObject
import kotlin.math.abs

// This file holds part of the top-level mapping functions for the trader data layer. This part maps
// raw JSON into strategy lists, engine metrics and journal state. The helpers it calls are declared
// in other parts of this file:
//   JSONObject.str(key, fallback), JSONObject.dbl(key, fallback), JSONObject.intv(key, fallback)
//   JSONObject.dblOrNull(key), JSONObject.obj(key), JSONObject.arr(key)
//   Double.trim(), pctText(value), pfText(raw), shortStrategyLabel(label)
//   mapEvaluationV1(tab, json, previous, period, periodLabel, currency = "")
private fun Any?.toBooleanFlag(): Boolean? = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (trim().lowercase()) {
        "1", "true", "live", "yes" -> true
        "0", "false", "demo", "no" -> false
        else -> null
    }
    else -> null
}

fun mapStrategies(json: JSONObject, previous: List<StrategyItem>): List<StrategyItem> {
    val strategies = json.arr("strategies")
    // An empty or missing "strategies" array keeps the previous list rather than clearing it.
    if (strategies.length() == 0) return previous
    val prevMap = previous.associateBy { it.backendKey }
    // If every entry is dropped, the previous list is returned instead of an empty one, just as
    // for an empty array.
    return (0 until strategies.length()).mapNotNull { i ->
        val obj = strategies.optJSONObject(i) ?: return@mapNotNull null
        val backend = obj.str("name").ifBlank { return@mapNotNull null }
        val key = backend.lowercase()
        val role = obj.str("role")
        val indArr = obj.optJSONArray("indicators")
        val inds = buildList {
            if (indArr != null) {
                for (j in 0 until indArr.length()) {
                    val ind = indArr.optString(j, "")
                    if (ind.isNotBlank()) add(StrategyIndicator(ind, true, ""))
                }
            }
        }
        val indCount = inds.size
        val dirs = buildList {
            // A missing flag means the direction is allowed, so an object with neither flag allows
            // both BUY and SELL.
            if (obj.optBoolean("allow_long", true)) add("BUY")
            if (obj.optBoolean("allow_short", true)) add("SELL")
        }
        val specMap = mutableMapOf<String, ParamSpec>()
        val paramRows = buildList {
            val paramsArr = obj.optJSONArray("params")
            if (paramsArr != null && paramsArr.length() > 0) {
                for (j in 0 until paramsArr.length()) {
                    val p = paramsArr.optJSONObject(j) ?: continue
                    val k = p.optString("key", "")
                    // Entries with a blank key or a null value are skipped, and they get no
                    // ParamSpec either.
                    if (k.isBlank() || p.isNull("value")) continue
                    add(k to p.opt("value").toString())
                    specMap[k] = ParamSpec(
                        min = p.dblOrNull("min"),
                        max = p.dblOrNull("max"),
                        step = p.dblOrNull("step"),
                        type = p.optString("type", "")
                    )
                }
            } else {
                // Without a "params" array a fixed set of top-level fields is listed instead, and
                // specMap stays empty, so these rows carry no min, max or step.
                add("body_atr" to obj.dbl("body_atr").trim())
                add("ema" to obj.intv("ema").toString())
                add("ema2" to obj.intv("ema2").toString())
                add("lookback" to obj.intv("lookback").toString())
                add("max_sl_atr" to obj.dbl("max_sl_atr").trim())
                add("tp_r_mult" to obj.dbl("tp_r_mult").trim())
            }
        }
        // A blank role falls back to the description of the earlier item with the same lowercased
        // name.
        val desc = role.ifBlank { prevMap[key]?.description.orEmpty() }
        val enabled = obj.optBoolean("enabled", true)
        // A zero or negative ema becomes null.
        val ema = obj.dbl("ema").takeIf { it > 0.0 }
        StrategyItem(
            backend,
            desc,
            enabled,
            "Scanning",
            key,
            0,
            indCount,
            false,
            false,
            "",
            "",
            inds,
            dirs,
            null,
            null,
            ema,
            paramRows,
            specMap,
            null,
            null,
            0,
        )
    }.ifEmpty { previous }
}

fun mapEngineMetrics(json: JSONObject): EngineMetrics {
    // Without an "llm" object its texts are empty and strength is 0. Null numeric fields map to
    // null, and llm_tokens is read from the top level, not from "llm".
    val llm = json.obj("llm")
    return EngineMetrics(
        connected = json.optBoolean("connected", false),
        ticks = json.optInt("ticks", 0),
        evaluations = json.optInt("evaluations", 0),
        bars = json.optInt("bars", 0),
        lastTickAt = json.str("last_tick_at"),
        lastTickAgeMs = if (json.isNull("last_tick_age_ms")) null else json.optInt("last_tick_age_ms"),
        lastTickPrice = if (json.isNull("last_tick_price")) null else json.optDouble("last_tick_price"),
        lastEvalAt = json.str("last_eval_at"),
        newsItems = json.optInt("news_items", 0),
        note = json.str("note"),
        aiEnabled = json.optBoolean("ai_enabled", false),
        llmStatus = llm?.str("status").orEmpty(),
        llmStatusLabel = llm?.str("status_label").orEmpty(),
        llmDirection = llm?.str("direction").orEmpty(),
        llmStrength = llm?.optInt("strength", 0) ?: 0,
        llmReason = llm?.str("reason").orEmpty(),
        llmTokensThisBar = if (json.isNull("llm_tokens")) null else json.optInt("llm_tokens"),
        llmLastAt = llm?.str("last_at").orEmpty(),
        llmLastError = llm?.str("last_error").orEmpty(),
        atrM5 = if (json.isNull("atr_m5")) null else json.optDouble("atr_m5"),
    )
}

fun mapJournal(
    json: JSONObject,
    previous: JournalState,
    period: String,
    periodLabel: String,
    currency: String = "",
): JournalState {
    val statsRaw = json.obj("stats")
    // A non-null "currency" in the JSON wins over the currency argument.
    val cur = when {
        json.has("currency") && !json.isNull("currency") -> normalizeCurrencyCode(json.str("currency"))
        else -> normalizeCurrencyCode(currency)
    }

    // Aggregate statistics.
    val pfText = pfText(statsRaw?.opt("profit_factor"))
    val winRate = statsRaw?.takeIf { !it.isNull("win_rate") }?.dbl("win_rate")
    val avgRr = statsRaw?.takeIf { !it.isNull("avg_rr") }?.dbl("avg_rr")
    val expectancy = statsRaw?.takeIf { !it.isNull("expectancy") }?.dbl("expectancy")
    val maxDd = statsRaw?.takeIf { !it.isNull("max_dd") }?.dbl("max_dd")
    val recovery = statsRaw?.takeIf { !it.isNull("recovery") }?.dbl("recovery")

    // Journeys.
    val trades = buildList {
        val tradesArr = json.arr("trades")
        for (i in 0 until tradesArr.length()) {
            val t = tradesArr.optJSONObject(i) ?: continue
            val pnlNum = t.dbl("pnl")
            add(
                JournalTrade(
                    no = i + 1,
                    time = t.str("time", "-"),
                    symbol = t.str("symbol", "XAUUSD"),
                    side = t.str("side", "-"),
                    entry = format(t.dbl("entry"), 2),
                    exit = if (t.opt("exit") is String) t.str("exit") else format(t.dbl("exit"), 2),
                    lot = format(t.dbl("lot"), 2),
                    pnl = signedMoney(pnlNum, cur),
                    profit = pnlNum >= 0,
                    duration = t.str("duration", "-"),
                    strategy = shortStrategyLabel(t.str("strategy", "-")),
                    closeReason = t.str("close_reason", ""),
                    pnlRaw = pnlNum,
                )
            )
        }
    }
    val equityCurve = buildList {
        val eqc = json.arr("equity_curve")
        for (i in 0 until eqc.length()) {
            val p = eqc.optJSONObject(i) ?: continue
            // Points with a null equity are dropped, so the curve can be shorter than the array.
            if (p.isNull("equity")) continue
            add(p.optDouble("equity").toFloat())
        }
    }
    val strategies = buildList {
        val breakdown = json.arr("strategy_stats")
        for (i in 0 until breakdown.length()) {
            val s = breakdown.optJSONObject(i) ?: continue
            // A null net counts as 0.0, so the row shows as positive.
            val pnl = if (s.isNull("net")) 0.0 else s.optDouble("net")
            val wr = if (s.isNull("win_rate")) "-" else pctText(s.optDouble("win_rate"))
            val pf = pfText(s.opt("profit_factor"))
            // Locale.US keeps the dot as decimal separator whatever the device locale.
            val rr = if (s.isNull("avg_rr")) "-" else "%.2f".format(Locale.US, s.optDouble("avg_rr"))
            add(
                StrategyStatRow(
                    name = shortStrategyLabel(s.optString("strategy", "Manual")),
                    trades = s.optInt("trades", 0).toString(),
                    pnl = signedMoney(pnl, cur),
                    winRate = wr,
                    profitFactor = pf,
                    avgRr = rr,
                    positive = pnl >= 0,
                )
            )
        }
    }

    // Equity card label: prefer daily_pnl, then pnl_today.
    val dailyPnl = if (!json.isNull("daily_pnl")) json.optDouble("daily_pnl") else null
    val todayPnl = if (!json.isNull("pnl_today")) json.optDouble("pnl_today") else null
    // daily_pnl wins over pnl_today; with neither, the previous label and its sign are kept.
    val pnlForLabel = dailyPnl ?: todayPnl
    val equityLabel = pnlForLabel?.let { signedMoney(it, cur) } ?: previous.equityLabel
    val equityNegative = pnlForLabel?.let { it < 0 } ?: previous.equityLabelNegative

    // Fields not set here keep their previous values. A recovery within 0.001 of its truncated
    // value prints as an integer, e.g. 3.0004 gives "3" while 2.5 gives "2.50".
    return previous.copy(
        metrics = JournalMetrics(
            profitFactor = pfText,
            winRate = winRate?.let { pctText(it) } ?: "-",
            avgRr = avgRr?.let { "%.2fR".format(Locale.US, it) } ?: "-",
            expectancy = expectancy?.let { signedMoney(it, cur) } ?: "-",
            maxDrawdown = maxDd?.let { pctText(it) } ?: "-",
            recoveryFactor = recovery?.let { r -> if (abs(r - r.toInt()) < 0.001) r.toInt().toString() else "%.2f".format(Locale.US, r) } ?: "-",
        ),
        equityLabel = equityLabel,
        equityLabelNegative = equityNegative,
        currency = cur,
        equityCurve = equityCurve,
        strategyBreakdown = strategies,
        journeys = trades,
        period = period,
        periodLabel = periodLabel,
        tradeCount = trades.size,
    )
}
