// Stand-in of the ASTRo backend, for tests and local runs. It is not the real server.
// This file builds the JSON answers from StandInState: status, bot state, strategies, chart,
// journal, evaluation and backtest, with the field names the app reads.
package id.astro.trader.stub

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

fun json(vararg pairs: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
    for ((k, v) in pairs) o.put(k, wrap(v))
    return o
}

fun wrap(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is Double -> if (v.isFinite()) v else JSONObject.NULL
    is Map<*, *> -> JSONObject().also { o -> v.forEach { (k, x) -> o.put(k.toString(), wrap(x)) } }
    is Iterable<*> -> JSONArray().also { a -> v.forEach { a.put(wrap(it)) } }
    else -> v
}

/** One strategy's conditions on the latest candles. */
class Check(s: StandInState, val st: Strategy) {
    val cs = s.candles.takeLast(600)
    val closes = cs.map { it.close }
    val fast = ema(closes, st.param("ema_fast").toInt()).last()
    val slow = ema(closes, st.param("ema_slow").toInt()).last()
    val rsi = rsi(closes).last()
    val lookback = st.param("lookback").toInt().coerceIn(2, cs.size - 2)
    val hi = cs.subList(cs.size - 1 - lookback, cs.size - 1).maxOf { it.high }
    val lo = cs.subList(cs.size - 1 - lookback, cs.size - 1).minOf { it.low }
    val atr = s.atr(s.candles.size - 1)
    val price = s.bid
    val trend = if (fast >= slow) "BUY" else "SELL"
    val breakout = when { price > hi -> "BUY"; price < lo -> "SELL"; else -> "" }
    val maxSpread = s.risk["max_spread"] ?: 0.5
    val indicators: List<JSONObject> = listOf(
        json("name" to "EMA ${st.param("ema_fast").toInt()}/${st.param("ema_slow").toInt()}", "ok" to true,
            "value" to trend, "detail" to "EMA cepat %.2f, lambat %.2f".fmt(fast, slow)),
        json("name" to "Breakout $lookback", "ok" to (breakout == trend), "value" to breakout.ifBlank { "-" },
            "detail" to "High %.2f / Low %.2f".fmt(hi, lo)),
        json("name" to "ATR 14", "ok" to (atr in 0.3..8.0), "value" to "%.2f".fmt(atr), "detail" to "ATR di antara 0.30 dan 8.00"),
        json("name" to "Spread", "ok" to (SPREAD <= maxSpread), "value" to "%.2f".fmt(SPREAD), "detail" to "Maks %.2f".fmt(maxSpread)),
        json("name" to "RSI 14", "ok" to (if (trend == "BUY") rsi > 50 else rsi < 50), "value" to "%.1f".fmt(rsi), "detail" to "Searah tren"),
    )
    val ready = st.enabled && indicators.all { it.optBoolean("ok") }
}

/** One of Cheva's strategies on the latest bar: the direction its rule fires ("" when none) and its checks. */
class ChevaRule(val id: String, val enabled: Boolean, up: Boolean, down: Boolean, val funnel: List<JSONObject>) {
    val direction = when { !enabled -> ""; up -> "BUY"; down -> "SELL"; else -> "" }
    val state = when { !enabled -> "disabled"; direction.isNotBlank() -> "signal"; else -> "waiting" }
    val waiting = funnel.filter { !it.optBoolean("ok") }.joinToString(" + ") { it.optString("label") }
}

private fun step(label: String, value: String, ok: Boolean) = json("label" to label, "value" to value, "ok" to ok)

/** Cheva's six rules, in CHEVA_PARAMS order, on the candles, EMAs, RSI and levels of Cheva's [Check]. */
fun chevaRules(c: Check): List<ChevaRule> {
    val cs = c.cs
    val n = cs.size - 1
    val bar = cs[n]
    val atr = c.atr
    fun p(key: String) = c.st.param(key)
    fun rule(id: String, up: Boolean, down: Boolean, vararg funnel: JSONObject) = ChevaRule(id, c.st.flag("${id}_enabled"), up, down, funnel.toList())
    fun emaLast(key: String) = ema(c.closes, p(key).toInt()).last()
    // Breakout: a close beyond the lookback high/low with a big enough body, not chased too far.
    val body = abs(bar.close - bar.open)
    val chase = max(bar.close - c.hi, c.lo - bar.close).coerceAtLeast(0.0)
    val bodyOk = body >= p("body_atr") * atr
    val chaseOk = chase <= p("max_chase_atr") * atr
    // Pullback: in the EMA trend, the bar dips into the zone around its EMA and closes back on the trend side.
    val up = c.trend == "BUY"
    val pe = emaLast("pullback_ema")
    val zone = p("pullback_zone_atr") * atr
    val touched = bar.low <= pe + zone && bar.high >= pe - zone
    // Retest: a level broken within the last retest_bars bars, touched again and held.
    val rb = p("retest_bars").toInt().coerceIn(2, n / 2 - c.lookback)
    val rHi = cs.subList(n - rb - c.lookback, n - rb).maxOf { it.high }
    val rLo = cs.subList(n - rb - c.lookback, n - rb).minOf { it.low }
    val recent = cs.subList(n - rb, n)
    val tol = p("retest_tol_atr") * atr
    val retestUp = recent.any { it.close > rHi } && bar.low <= rHi + tol && bar.close > rHi
    val retestDown = recent.any { it.close < rLo } && bar.high >= rLo - tol && bar.close < rLo
    // Emabounce: the bar opens on one side of its EMA, reaches it within tolerance and closes away from it.
    val be = emaLast("emabounce_ema")
    val bTol = p("emabounce_tol_atr") * atr
    val bounceUp = bar.open > be && bar.low <= be + bTol && bar.close > bar.open
    val bounceDown = bar.open < be && bar.high >= be - bTol && bar.close < bar.open
    // Orderblock: the bar before the latest impulse candle; price back inside it signals the impulse's way.
    val impulse = (n - 1 downTo max(1, n - p("orderblock_lookback").toInt()))
        .firstOrNull { abs(cs[it].close - cs[it].open) >= p("orderblock_impulse_atr") * atr }
    val ob = impulse?.let { cs[it - 1] }
    val inOb = ob != null && bar.close in ob.low..ob.high
    val obUp = impulse != null && cs[impulse].close > cs[impulse].open
    return listOf(
        rule("breakout", bar.close > c.hi && bodyOk && chaseOk, bar.close < c.lo && bodyOk && chaseOk,
            step("Tembus level ${c.lookback} bar", "H %.2f / L %.2f".fmt(c.hi, c.lo), bar.close > c.hi || bar.close < c.lo),
            step("Body ≥ ${num(p("body_atr"))} ATR", "%.2f".fmt(body), bodyOk),
            step("Kejar ≤ ${num(p("max_chase_atr"))} ATR", "%.2f".fmt(chase), chaseOk)),
        rule("pullback", up && touched && bar.close > pe, !up && touched && bar.close < pe,
            step("Tren EMA", if (up) "BUY" else "SELL", true),
            step("Sentuh EMA ${p("pullback_ema").toInt()}", "%.2f".fmt(pe), touched),
            step("Tutup searah tren", "%.2f".fmt(bar.close), if (up) bar.close > pe else bar.close < pe)),
        // Meanrev: RSI beyond its bounds.
        rule("meanrev", c.rsi < p("meanrev_rsi_low"), c.rsi > p("meanrev_rsi_high"),
            step("RSI di luar ${num(p("meanrev_rsi_low"))}–${num(p("meanrev_rsi_high"))}", "%.1f".fmt(c.rsi),
                c.rsi < p("meanrev_rsi_low") || c.rsi > p("meanrev_rsi_high"))),
        rule("retest", retestUp, retestDown,
            step("Level tembus $rb bar terakhir", "H %.2f / L %.2f".fmt(rHi, rLo), recent.any { it.close > rHi || it.close < rLo }),
            step("Uji ulang level", "%.2f".fmt(bar.close), retestUp || retestDown)),
        rule("emabounce", bounceUp, bounceDown,
            step("Sentuh EMA ${p("emabounce_ema").toInt()}", "%.2f".fmt(be), bar.low <= be + bTol && bar.high >= be - bTol),
            step("Memantul", "%.2f".fmt(bar.close), bounceUp || bounceDown)),
        rule("orderblock", inOb && obUp, inOb && !obUp,
            step("Candle impuls", impulse?.let { if (obUp) "BUY" else "SELL" } ?: "-", impulse != null),
            step("Harga di zona OB", ob?.let { "%.2f–%.2f".fmt(it.low, it.high) } ?: "-", inOb)),
    )
}

/** Market view of the agents, used by status, bot state and metrics. */
class Snapshot(val s: StandInState, val now: Long) {
    val check = Check(s, s.strategy("cheva") ?: s.strategies.first())
    val bar = s.candles.last().time
    val nextNews = s.news.filter { it.time > now }.minByOrNull { it.time }
    val newsBlock = s.newsFilter && nextNews != null && nextNews.impact == "High" && nextNews.time - now < 30 * 60
    val volOk = check.atr in 0.3..8.0 && SPREAD <= check.maxSpread
    val probDir = when { check.rsi > 55 -> "BUY"; check.rsi < 45 -> "SELL"; else -> "" }
    private val votes = listOf(check.trend, check.breakout, probDir)
    val scoreUp = votes.count { it == "BUY" } * 30 + if (volOk) 10 else 0
    val scoreDown = votes.count { it == "SELL" } * 30 + if (volOk) 10 else 0
    val direction = when {
        scoreUp >= 60 && scoreUp - scoreDown >= 10 -> "BUY"
        scoreDown >= 60 && scoreDown - scoreUp >= 10 -> "SELL"
        else -> ""
    }
    val guard = when { !s.botEnabled -> "power"; newsBlock -> "news"; !volOk -> "volatility"; else -> null }
    val today = s.tradesIn("today", now)
}

/** The broker's wall clock (GMT+2), as its status pill shows it. */
private val BROKER_CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.ofHours(2))

/** The EMA gap at which the regime reads a trend. */
private const val GAP_THRESHOLD = 0.5

private fun mark(dir: String) = when (dir) { "BUY" -> "▲"; "SELL" -> "▼"; else -> "" }
private fun verdict(dir: String) = when (dir) { "BUY" -> "agree_up"; "SELL" -> "agree_down"; else -> "pending" }

private fun agent(name: String, verdict: String, mark: String, activity: String, direction: String, at: Long, vararg data: Pair<String, String>) =
    json("name" to name.replaceFirstChar { it.uppercase() }, "role" to AGENT_ROLES[name], "verdict" to verdict, "mark" to mark,
        "activity" to activity, "live_lines" to listOf(activity), "monitor_data" to data.map { json("label" to it.first, "value" to it.second) },
        "last_eval_at" to iso(at), "direction" to direction, "confirmed" to (verdict != "pending"))

fun StandInState.statusJson(now: Long): JSONObject {
    val m = Snapshot(this, now)
    val acc = account()
    val o = json(
        "bot_enabled" to botEnabled, "running" to botEnabled, "stopped" to !botEnabled, "ai_enabled" to aiEnabled,
        "connected" to (acc != null), "mode" to if (acc?.isLive == true) "live" else "demo", "is_live" to (acc?.isLive == true),
        "candle_remaining_sec" to BAR_SEC - now % BAR_SEC, "stale" to false, "last_updated" to iso(now),
        "server_time" to wib(now, "HH:mm:ss"), "broker_time" to BROKER_CLOCK.format(Instant.ofEpochSecond(now)), "broker_tz" to "GMT+2", "broker_utc_offset_min" to 120,
        "day_active" to wibDate(now).dayOfWeek.value - 1, "market_closed" to false, "engine_mode" to if (aiEnabled) "full" else "rule",
        "ai_ticks_evaluated" to ticks, "ai_signals_evaluated" to candles.size,
        "news_monitored_count" to news.count { it.time > now }, "news_monitored" to news.filter { it.time > now }.map(::newsJson),
    )
    if (acc == null) return o
    val p = position
    val todayPnl = r2(m.today.sumOf { it.pnl } + floating())
    val dayStart = acc.balance - m.today.sumOf { it.pnl }
    val lossLimit = r2(dayStart * (risk["daily_loss_pct"] ?: 5.0) / 100)
    val deposit = funds.filter { it.kind == "deposit" }.sumOf { it.amount }
    val withdraw = funds.filter { it.kind != "deposit" }.sumOf { it.amount }
    val history = trades.sortedBy { it.closeTime }.takeLast(50)
    var running = acc.balance - history.sumOf { it.pnl }
    val points = history.map { running += it.pnl; json("time" to it.closeTime, "equity" to r2(running)) } + json("time" to now, "equity" to equity())
    o.put("account_id", acc.accountId.toString())
    o.put("broker_account", json("account_id" to acc.accountId.toString(), "is_live" to acc.isLive, "connected_at" to iso(acc.connectedAt),
        "broker" to acc.broker, "login" to acc.login))
    o.put("equity", equity()).put("balance", acc.balance).put("bid", bid).put("ask", ask).put("currency", acc.currency)
    o.put("positions", if (p == null) json("state" to "No Trade") else json("state" to "open", "id" to p.id.toString(), "symbol" to SYMBOL,
        "side" to p.side, "entry" to p.entry, "lot" to p.lot, "stop_loss" to p.stopLoss, "take_profit" to p.takeProfit,
        "floating_pnl" to floating(), "strategy" to p.strategy, "strategy_label" to strategy(p.strategy)?.label))
    o.put("daily_pnl", todayPnl).put("pnl_today", todayPnl).put("pnl_pct", r2(todayPnl / dayStart * 100))
    o.put("loss_limit", lossLimit).put("loss_limit_used", r2(max(0.0, -todayPnl)))
    o.put("loss_remaining_usd", r2(lossLimit + todayPnl)).put("loss_remaining_pct", r2((lossLimit + todayPnl) / lossLimit * 100))
    o.put("funding_loaded", true).put("deposit_total", deposit).put("withdraw", withdraw).put("net", r2(equity() - deposit + withdraw))
    o.put("equity_history", wrap(points))
    o.put("trades_today", m.today.size).put("max_trades", (risk["max_trades"] ?: 10.0).toInt())
    o.put("idle_reason", when { p != null -> ""; m.guard == "power" -> "Bot dimatikan"; m.guard == "news" -> "Menunggu rilis berita"; else -> "Menunggu sinyal" })
    o.put("idle_code", when { p != null -> ""; m.guard != null -> m.guard; else -> "waiting" })
    o.put("agents", wrap(agents(m)))
    o.put("operative", json("source" to if (aiEnabled) "llm" else "rule", "action" to m.direction.ifBlank { "HOLD" },
        "bar_ts" to iso(m.bar), "bar_label" to wib(m.bar, "HH:mm"),
        "blocked_by" to m.guard?.let { json("guard" to it, "reason" to idleReasonOf(it)) },
        "rule" to json("verdict" to verdict(m.direction), "score" to max(m.scoreUp, m.scoreDown), "strategy" to m.check.st.name, "bar_ts" to iso(m.bar)),
        "llm" to if (aiEnabled) json("action" to m.direction.ifBlank { "HOLD" }, "at" to iso(m.bar), "reason" to "Skor ${max(m.scoreUp, m.scoreDown)}") else null))
    if (aiEnabled) o.put("llm_decision", json("action" to m.direction.ifBlank { "HOLD" }, "confidence" to max(m.scoreUp, m.scoreDown),
        "strategy" to m.check.st.name, "reason" to "Tren ${m.check.trend}, RSI %.1f".fmt(m.check.rsi), "at" to iso(m.bar), "validator_ok" to true))
    // No position: a JSON null, so the app drops the guardian row (a Kotlin null would drop the key).
    o.put("guardian", wrap(guardian(m)))
    o.put("agent_overlay", overlay(m))
    return o
}

private fun idleReasonOf(guard: String) = when (guard) { "power" -> "Bot dimatikan"; "news" -> "Berita berdampak tinggi"; else -> "ATR atau spread di luar batas" }

fun newsJson(n: NewsEvent) = json("title" to n.title, "time" to iso(n.time), "impact" to n.impact, "currency" to n.currency)

private fun StandInState.agents(m: Snapshot): List<JSONObject> {
    val c = m.check
    val p = position
    return listOf(
        agent("niejar", verdict(m.direction), mark(m.direction), if (m.direction.isBlank()) "Belum ada konsensus" else "ACC ${m.direction}",
            m.direction, m.bar, "Skor naik" to "${m.scoreUp}", "Skor turun" to "${m.scoreDown}"),
        agent("cancer", verdict(c.trend), mark(c.trend), "EMA %.2f / %.2f".fmt(c.fast, c.slow), c.trend, m.bar, "Arah" to c.trend),
        agent("cheva", verdict(c.breakout), mark(c.breakout), "High %.2f · Low %.2f".fmt(c.hi, c.lo), c.breakout, m.bar, "Harga" to "%.2f".fmt(c.price)),
        agent("libra", if (m.newsBlock) "reject" else "agree", if (m.newsBlock) "✕" else "✓", m.nextNews?.let { "${it.title} ${wib(it.time, "HH:mm")}" } ?: "Tidak ada berita",
            "", m.bar),
        agent("nathan", if (m.volOk) "agree" else "reject", if (m.volOk) "✓" else "✕", "ATR %.2f · spread %.2f".fmt(c.atr, SPREAD), "", m.bar),
        agent("rauza", verdict(m.probDir), mark(m.probDir), "RSI %.1f".fmt(c.rsi), m.probDir, m.bar),
        agent("virgo", "pending", "", "${m.today.size} trade hari ini, net ${money(m.today.sumOf { it.pnl })}", "", m.bar),
        agent("aries", if (p != null || m.direction.isNotBlank()) "agree" else "pending", if (p != null) "✓" else "",
            when { p != null -> "Mengelola posisi ${p.side}"; m.direction.isNotBlank() -> "Siap mengeksekusi ${m.direction}"; else -> "Menunggu keputusan" },
            p?.side ?: m.direction, m.bar),
    )
}

/** The guardian in the app's states: nonaktif with AI off, Aman in profit, Berisiko within 0.5 R of the SL, else Terancam. */
private fun StandInState.guardian(m: Snapshot): JSONObject? {
    val gate = json("power" to botEnabled, "ai_enabled" to aiEnabled)
    val p = position ?: return null
    val risk = abs(p.entry - p.initialStop).coerceAtLeast(0.01)
    val price = if (p.side == "BUY") bid else ask
    val progress = move(p.side, p.entry, price) / risk
    val distSl = abs(price - p.stopLoss) / risk
    return json("active" to true, "position_id" to p.id.toString(),
        "state" to when { !aiEnabled -> "nonaktif"; progress >= 0 -> "Aman"; distSl <= 0.5 -> "Berisiko"; else -> "Terancam" },
        "reason" to if (aiEnabled) "Memantau posisi ${p.side}" else "", "progress_r" to r2(progress),
        "dist_sl_r" to r2(distSl), "dist_tp_r" to r2(abs(p.takeProfit - price) / risk),
        "dist_tp_atr" to r2(abs(p.takeProfit - price) / m.check.atr), "regime" to m.check.trend,
        "sl_locked" to if (p.be) p.stopLoss else null, "tp_tightened" to false, "floating_usd" to floating(), "gate" to gate)
}

private fun StandInState.overlay(m: Snapshot): JSONObject {
    val c = m.check
    fun plan(side: String): JSONObject {
        val sign = if (side == "BUY") 1 else -1
        val dist = c.atr * c.st.param("sl_atr_mult")
        return json("entry" to if (side == "BUY") ask else bid, "sl" to r2(c.price - sign * dist), "tp" to r2(c.price + sign * dist * c.st.param("tp_r_mult")))
    }
    val today = m.today
    val next = m.nextNews
    // In the news window the watched event is the next one, so its release time and minutes are the same values.
    val nextTs = next?.let { it.time * 1000 }
    val nextMinutes = next?.let { r2((it.time - m.now) / 60.0) }
    // Regime: a trend once the EMA gap reaches the threshold, broken when price crossed the slow EMA against it.
    val regime = when {
        abs(c.fast - c.slow) < GAP_THRESHOLD -> "flat"
        c.fast > c.slow -> if (c.price < c.slow) "broken_up" else "trend_up"
        else -> if (c.price > c.slow) "broken_down" else "trend_down"
    }
    // An analyst agrees when its direction is the consensus or its gate passes, rejects when it opposes or blocks.
    fun analyst(role: String, dir: String, gate: Boolean? = null) = json("role" to role, "direction" to dir, "verdict" to when {
        gate == true || (dir.isNotBlank() && dir == m.direction) -> "agree"
        gate == false || (dir.isNotBlank() && m.direction.isNotBlank()) -> "reject"
        else -> "pending"
    })
    val supervisor = when { m.direction.isBlank() -> "pending"; m.guard != null -> "reject"; else -> "agree" }
    // Teknikal names the first enabled Cheva strategy that signals on the latest bar.
    val rules = chevaRules(c)
    val signal = rules.firstOrNull { it.state == "signal" }
    val aries = strategy("aries")!!
    return json(
        "price" to c.price, "bid" to bid, "ask" to ask, "atr_m5" to r2(c.atr), "spread" to SPREAD,
        "regime" to json("state" to regime, "direction" to if (regime.startsWith("trend")) c.trend else "", "ema_fast" to r2(c.fast), "ema_slow" to r2(c.slow),
            "ema_fast_n" to c.st.param("ema_fast").toInt(), "ema_slow_n" to c.st.param("ema_slow").toInt(), "gap" to r2(abs(c.fast - c.slow)),
            "gap_threshold" to GAP_THRESHOLD, "tf" to "M5"),
        "technical" to json("state" to (signal?.let { "${it.id}_${if (it.direction == "BUY") "up" else "down"}" } ?: "waiting"),
            "direction" to signal?.direction.orEmpty(), "hi_prev" to c.hi, "lo_prev" to c.lo, "lookback" to c.lookback, "strategy" to signal?.id.orEmpty(),
            "dist_to_high" to r2(c.hi - c.price), "dist_to_low" to r2(c.price - c.lo), "strategies" to rules.map { chevaLegend(c.st, it) }),
        "news" to json("in_window" to m.newsBlock, "event" to if (m.newsBlock) next?.title else "", "next_event" to next?.title.orEmpty(),
            "next_ts" to nextTs, "next_minutes_to" to nextMinutes,
            "release_ts" to nextTs.takeIf { m.newsBlock }, "minutes_to" to nextMinutes.takeIf { m.newsBlock }),
        "volatility" to json("atr" to r2(c.atr), "atr_min" to 0.3, "atr_max" to 8.0, "spread" to SPREAD, "max_spread" to c.maxSpread,
            "atr_ok" to (c.atr in 0.3..8.0), "spread_ok" to (SPREAD <= c.maxSpread)),
        "probability" to json("analysts" to listOf(analyst("Regime", c.trend), analyst("Teknikal", c.breakout),
            analyst("Berita", "", !m.newsBlock), analyst("Volatilitas", "", m.volOk)),
            "score_up" to m.scoreUp, "score_down" to m.scoreDown, "min_score" to 60, "min_gap" to 10,
            "consensus" to m.direction.isNotBlank(), "direction" to m.direction, "confidence" to max(m.scoreUp, m.scoreDown)),
        "supervisor" to json("gates" to listOf(
            json("role" to "Power", "ok" to botEnabled, "detail" to if (botEnabled) "Bot aktif" else "Bot mati"),
            json("role" to "Berita", "ok" to !m.newsBlock, "detail" to (next?.title ?: "-")),
            json("role" to "Volatilitas", "ok" to m.volOk, "detail" to "ATR %.2f".fmt(c.atr))),
            "score_up" to m.scoreUp, "score_down" to m.scoreDown, "verdict" to supervisor, "direction" to m.direction),
        "executor" to json("state" to when { position != null -> "in_position"; supervisor == "agree" -> "ready"; else -> "idle" },
            "direction" to m.direction, "score" to max(m.scoreUp, m.scoreDown), "planned" to json("BUY" to plan("BUY"), "SELL" to plan("SELL")),
            "sl_r" to aries.param("sl_r"), "tp_r" to aries.param("tp_r"), "atr" to r2(c.atr), "strategy" to c.st.name, "strategy_label" to c.st.label),
        "evaluator" to json("closed_today" to today.size, "wins" to today.count { it.pnl > 0 }, "losses" to today.count { it.pnl < 0 },
            "pnl" to r2(today.sumOf { it.pnl }), "summary" to "${today.size} trade ditutup hari ini"),
    )
}

/** One Cheva strategy in the chart's Teknikal list, with its funnel and its own keys. */
private fun chevaLegend(st: Strategy, r: ChevaRule) = json("id" to r.id, "enabled" to r.enabled, "state" to r.state, "direction" to r.direction,
    "condition" to when (r.state) { "signal" -> "Sinyal ${r.direction}: semua syarat terpenuhi"; "disabled" -> "Strategi dimatikan di editor"; else -> "" },
    "waiting" to if (r.state == "waiting") "Menunggu ${r.waiting}" else "",
    "short" to when (r.state) { "signal" -> "sinyal ${r.direction}"; "disabled" -> "nonaktif"; else -> "" },
    "detail" to json("funnel" to r.funnel, "params" to CHEVA_PARAMS.getValue(r.id).keys.map { json("name" to it, "value" to num(st.param(it))) }))

fun num(v: Double): String = if (v == Math.floor(v)) v.toLong().toString() else v.toString()

fun StandInState.botStateJson(): JSONObject {
    val p = position
    val triggered = p != null && p.trailing && move(p.side, p.entry, bid) >= abs(p.entry - p.initialStop)
    return json("bot_enabled" to botEnabled, "ai_enabled" to aiEnabled,
        "positions" to listOfNotNull(p?.let { json("id" to it.id.toString(), "symbol" to SYMBOL, "side" to it.side) }),
        "trade_state" to (p?.let { mapOf(it.id.toString() to json("be" to it.be, "trailing" to it.trailing, "trailing_triggered" to triggered)) } ?: emptyMap<String, Any>()),
        "strategies" to strategies.map { json("id" to it.key, "enabled" to it.enabled) })
}

fun strategyJson(st: Strategy) = json("name" to st.name, "role" to st.role, "enabled" to st.enabled, "indicators" to st.indicators,
    "allow_long" to true, "allow_short" to true, "ema" to st.param("ema_fast"),
    "params" to st.config.map { (k, v) ->
        val spec = PARAM_SPECS[k]
        json("key" to k, "value" to v, "min" to spec?.get(0), "max" to spec?.get(1), "step" to spec?.get(2), "type" to if (v is Boolean) "bool" else "float")
    })

fun StandInState.strategyDetailJson(st: Strategy): JSONObject {
    val c = Check(this, st)
    // The detail answers under the app's key for the strategy.
    return json("name" to st.key, "role" to st.role, "enabled" to st.enabled, "indicators" to c.indicators,
        "direction" to json("allowed_sides" to listOf(c.trend), "buy_trigger" to c.hi, "sell_trigger" to c.lo, "ema" to r2(c.fast),
            "active_side" to if (c.ready) c.trend else ""),
        "config" to st.config.mapValues { (_, v) -> v })
}

fun StandInState.indicatorsJson(name: String, count: Int): JSONObject {
    val st = strategy(name) ?: strategy("cheva")!!
    val closes = candles.map { it.close }
    val from = max(0, candles.size - count)
    val lookback = st.param("lookback").toInt()
    fun series(values: List<Double>) = (from until candles.size).map { json("time" to candles[it].time, "value" to r2(values[it])) }
    val fast = ema(closes, st.param("ema_fast").toInt())
    val slow = ema(closes, st.param("ema_slow").toInt())
    val mid = ema(closes, ((st.param("ema_fast") + st.param("ema_slow")) / 2).toInt())
    val fastHtf = ema(closes, st.param("ema_fast").toInt() * 12)
    val slowHtf = ema(closes, st.param("ema_slow").toInt() * 12)
    val rsiS = rsi(closes)
    val dcHigh = candles.indices.map { i -> (max(0, i - lookback) until max(1, i)).maxOf { candles[it].high } }
    val dcLow = candles.indices.map { i -> (max(0, i - lookback) until max(1, i)).minOf { candles[it].low } }
    var pv = 0.0
    var vol = 0.0
    var day = wibDate(candles[0].time)
    val vwap = candles.map { c ->
        if (wibDate(c.time) != day) { day = wibDate(c.time); pv = 0.0; vol = 0.0 }
        val w = max(c.high - c.low, 0.01)
        pv += (c.high + c.low + c.close) / 3 * w
        vol += w
        pv / vol
    }
    val n = candles.size - 1
    val window = (max(0, n - lookback) until n)
    val hiIdx = window.maxByOrNull { candles[it].high } ?: n
    val loIdx = window.minByOrNull { candles[it].low } ?: n
    val trend = if (fast[n] >= slow[n]) "BUY" else "SELL"
    return json("strategy" to name, "count" to candles.size - from,
        "series" to json("ema_fast" to series(fast), "ema_slow" to series(slow), "ema_mid" to series(mid), "rsi" to series(rsiS),
            "vwap" to series(vwap), "donchian_high" to series(dcHigh), "donchian_low" to series(dcLow),
            "ema_fast_htf" to series(fastHtf), "ema_slow_htf" to series(slowHtf)),
        "latest" to json("ema_fast" to r2(fast[n]), "ema_slow" to r2(slow[n]), "ema_mid" to r2(mid[n]), "ema_fast_htf" to r2(fastHtf[n]),
            "ema_slow_htf" to r2(slowHtf[n]), "rsi" to r2(rsiS[n]), "vwap" to r2(vwap[n]),
            "breakout_high" to dcHigh[n], "breakout_high_ts" to candles[hiIdx].time, "breakout_low" to dcLow[n], "breakout_low_ts" to candles[loIdx].time,
            "swing_high" to candles[hiIdx].high, "swing_high_ts" to candles[hiIdx].time, "swing_low" to candles[loIdx].low, "swing_low_ts" to candles[loIdx].time,
            "buy_trigger" to dcHigh[n], "sell_trigger" to dcLow[n], "allowed_sides" to listOf(trend), "lookback" to lookback,
            "tp_r_mult" to st.param("tp_r_mult")))
}

fun StandInState.markersJson(limit: Int): JSONObject {
    val rows = trades.map { json("time" to it.openTime - it.openTime % BAR_SEC, "side" to it.side, "entry" to it.entry, "position_id" to it.id, "deal_id" to it.dealId, "status" to "closed") } +
        listOfNotNull(position?.let { json("time" to it.openTime - it.openTime % BAR_SEC, "side" to it.side, "entry" to it.entry, "position_id" to it.id, "deal_id" to it.dealId, "status" to "open") })
    return json("markers" to rows.sortedBy { it.optLong("time") }.takeLast(limit))
}

fun StandInState.markerDetailJson(positionId: Long?, dealId: Long?): JSONObject {
    val p = position
    if (p != null && (p.id == positionId || p.dealId == dealId)) {
        return json("found" to true, "status" to "open", "position_id" to p.id, "deal_id" to p.dealId, "side" to p.side, "strategy" to p.strategy,
            "strategy_label" to strategy(p.strategy)?.label, "entry" to p.entry, "stop_loss" to p.stopLoss, "take_profit" to p.takeProfit,
            "lot" to p.lot, "open_time" to wib(p.openTime), "floating_pnl" to floating(), "current_price" to if (p.side == "BUY") bid else ask,
            "currency" to CURRENCY, "outcome" to "open")
    }
    val t = trades.firstOrNull { it.id == positionId || it.dealId == dealId }
        ?: return json("found" to false, "status" to "not_found", "position_id" to positionId, "deal_id" to dealId, "note" to "Posisi tidak ditemukan.")
    return json("found" to true, "status" to "closed", "position_id" to t.id, "deal_id" to t.dealId, "side" to t.side, "strategy" to t.strategy,
        "strategy_label" to strategy(t.strategy)?.label, "entry" to t.entry, "stop_loss" to t.stopLoss, "take_profit" to t.takeProfit, "lot" to t.lot,
        "open_time" to wib(t.openTime), "exit_price" to t.exit, "close_time" to wib(t.closeTime), "pnl" to t.pnl, "currency" to CURRENCY,
        "close_reason" to t.closeReason, "close_reason_note" to reasonNote(t.closeReason), "outcome" to if (t.pnl >= 0) "win" else "loss")
}

private fun reasonNote(reason: String) = when (reason) {
    "TP" -> "Target tercapai"; "SL" -> "Stop loss tersentuh"; "TS" -> "Trailing stop tersentuh"; else -> "Ditutup manual"
}

private fun stats(ts: List<Trade>): JSONObject {
    val wins = ts.filter { it.pnl > 0 }
    val gross = wins.sumOf { it.pnl }
    val loss = -ts.filter { it.pnl < 0 }.sumOf { it.pnl }
    return json("trades" to ts.size, "net" to r2(ts.sumOf { it.pnl }), "win_rate" to if (ts.isEmpty()) null else r2(wins.size * 100.0 / ts.size),
        "profit_factor" to if (loss > 0) r2(gross / loss) else null, "avg_rr" to if (ts.isEmpty()) null else r2(ts.map { it.r }.average()),
        "expectancy" to if (ts.isEmpty()) null else r2(ts.sumOf { it.pnl } / ts.size))
}

fun StandInState.journalJson(period: String, now: Long): JSONObject {
    val ts = tradesIn(period, now)
    val st = stats(ts)
    var eq = (account()?.balance ?: 0.0) - trades.filter { it.closeTime > (ts.firstOrNull()?.closeTime ?: now) }.sumOf { it.pnl } - ts.sumOf { it.pnl }
    var peak = eq
    var maxDd = 0.0
    var ddUsd = 0.0
    val curve = ts.reversed().map { t ->
        eq += t.pnl
        peak = max(peak, eq)
        ddUsd = max(ddUsd, peak - eq)
        if (peak > 0) maxDd = max(maxDd, (peak - eq) / peak * 100)
        json("time" to t.closeTime, "equity" to r2(eq))
    }
    st.put("max_dd", r2(maxDd)).put("recovery", wrap(if (ddUsd > 0) r2(st.optDouble("net") / ddUsd) else null))
    val today = tradesIn("today", now).sumOf { it.pnl }
    return json("period" to period, "currency" to CURRENCY, "stats" to st, "equity_curve" to curve, "daily_pnl" to r2(today), "pnl_today" to r2(today),
        "trades" to ts.map {
            json("id" to it.id, "position_id" to it.id, "time" to wib(it.closeTime), "open_time" to wib(it.openTime), "symbol" to SYMBOL, "side" to it.side,
                "entry" to it.entry, "exit" to it.exit, "lot" to it.lot, "pnl" to it.pnl, "duration" to duration(it.minutes),
                "strategy" to it.strategy, "close_reason" to it.closeReason)
        },
        "strategy_stats" to ts.groupBy { it.strategy }.map { (k, v) -> stats(v).put("strategy", k) })
}

private fun duration(min: Double) = if (min >= 60) "${(min / 60).toInt()}j ${(min % 60).toInt()}m" else "${min.toInt()}m"

fun StandInState.fundsJson(period: String, now: Long): JSONObject {
    val range = periodRange(period, now)
    return json("currency" to CURRENCY, "note" to "", "funds" to funds.filter { it.time in range }.sortedByDescending { it.time }.map {
        json("id" to it.id, "type" to it.kind, "amount" to it.amount, "currency" to CURRENCY, "date" to wib(it.time), "timestamp" to iso(it.time), "note" to it.note)
    })
}

private fun group(label: Pair<String, String>, ts: List<Trade>) = stats(ts).put(label.first, label.second)
    .put("pnl", r2(ts.sumOf { it.pnl })).put("duration_min", r2(ts.map { it.minutes }.average()))
    .put("max_loss", r2(ts.minOf { it.pnl }.coerceAtMost(0.0))).put("avg_r", r2(ts.map { it.r }.average()))

fun StandInState.evaluationJson(tab: String, period: String, now: Long): JSONObject {
    val ts = tradesIn(period, now)
    val rows: List<JSONObject> = when (tab) {
        "day" -> ts.groupBy { wib(it.closeTime, "yyyy-MM-dd") }.map { (k, v) -> group("date" to k, v) }
        "hour" -> ts.groupBy { wibHour(it.openTime) }.toSortedMap().map { (k, v) -> group("hour" to "%02d:00".fmt(k), v) }
        "session" -> ts.groupBy { session(it.openTime) }.map { (k, v) -> group("session" to k, v) }
        "tsaudit" -> ts.filter { it.closeReason == "TS" || it.closeReason == "manual" }.map { tsAudit(it) }
        else -> emptyList()
    }
    return json("tab" to tab, "period" to period, "currency" to CURRENCY, "rows" to rows)
}

/** What the trade would have made without its trailing stop or manual close: the original SL/TP run on. */
private fun StandInState.tsAudit(t: Trade): JSONObject {
    val from = indexAt(t.closeTime) + 1
    val cf = if (from < candles.size) simulate(t.side, t.entry, t.stopLoss, t.takeProfit, from, 288) else null
    val cfR = cf?.let { move(t.side, t.entry, it.price) / abs(t.entry - t.stopLoss).coerceAtLeast(0.01) }
    val diff = cfR?.let { t.r - it }
    return json("position_id" to t.id.toString(), "trade_id" to t.id.toString(), "side" to t.side, "exit_time" to wib(t.closeTime),
        "exit_reason" to t.closeReason, "actual_r" to r2(t.r), "counterfactual_r" to cfR?.let { r2(it) }, "r_lost_or_saved" to diff?.let { r2(it) },
        "verdict" to when { diff == null -> "insufficient"; diff >= 0 -> "tepat"; else -> "merugikan" },
        "detail" to if (cf == null) "Harga belum menyentuh SL atau TP awal." else "Tanpa penutupan, trade berakhir di ${cf.reason} %.2f".fmt(cf.price))
}

private fun StandInState.evidence(ids: List<Long>) = trades.filter { it.id in ids }.map {
    json("trade_id" to it.id.toString(), "side" to it.side, "result" to if (it.pnl >= 0) "win" else "loss", "actual_r" to r2(it.r))
}

fun StandInState.lessonsJson(period: String, now: Long): JSONObject {
    val ts = tradesIn(period, now)
    val near = ts.filter { it.pnl < 0 }.map { t ->
        val span = indexAt(t.openTime)..indexAt(t.closeTime)
        val best = span.maxOf { move(t.side, t.entry, if (t.side == "BUY") candles[it].high else candles[it].low) }
        t to best / abs(t.takeProfit - t.entry) * 100
    }
    val nearHits = near.filter { it.second >= 80 }
    return json("currency" to CURRENCY, "trades_analyzed" to ts.size,
        "lessons" to lessons.map { l ->
            val ev = evidence(l.tradeIds)
            json("id" to l.id, "title" to l.title, "detail" to l.detail, "reason" to l.reason, "severity" to l.severity, "created_at" to iso(l.createdAt),
                "evidence" to json("trade_ids" to l.tradeIds.map { it.toString() }, "avg_r_impact" to r2(ev.map { it.optDouble("actual_r") }.average()),
                    "evidence_truncated" to false, "trades" to ev),
                "example_trades" to trades.filter { it.id in l.tradeIds }.take(3).map {
                    json("trade_id" to it.id, "date" to wib(it.openTime), "close_time" to wib(it.closeTime), "strategy" to it.strategy)
                },
                "suggestion" to if (l.newValue == null) null else json("param_agent" to l.paramAgent, "param_key" to l.paramKey,
                    "old_value" to l.oldValue, "new_value" to l.newValue, "expected_r_per_trade" to l.expectedR),
                "no_suggestion_reason" to l.noSuggestionReason)
        },
        "near_miss" to json("threshold_pct" to 80, "trades_total" to near.size, "trades_measured" to near.size, "trades_unmeasured" to 0,
            "near_count" to nearHits.size, "near_pnl" to r2(nearHits.sumOf { it.first.pnl }),
            "summary_text" to "${nearHits.size} dari ${near.size} trade rugi sempat mencapai 80% jarak TP.",
            "trades" to nearHits.map { (t, pct) -> json("trade_id" to t.id, "side" to t.side, "date" to wib(t.openTime), "mfe_tp_pct" to r2(pct), "pnl" to t.pnl, "exit_reason" to t.closeReason) }),
        "llm_review" to json("latest" to emptyList<Any>(), "active_rules" to emptyList<Any>(), "pending" to 0))
}

fun StandInState.proposalsJson(): JSONObject = json(
    "proposals" to proposals.map { p ->
        json("id" to p.id, "lesson_id" to p.lessonId, "title" to p.title, "reason" to p.reason, "param_agent" to p.paramAgent,
            "param_key" to p.paramKey, "old_value" to p.oldValue, "new_value" to p.newValue, "expected_r_per_trade" to p.expectedR,
            "status" to p.status, "source" to p.source, "created_at" to iso(p.createdAt), "applied_at" to p.appliedAt?.let(::iso),
            "evidence" to json("trade_ids" to p.tradeIds.map { it.toString() }, "trades" to evidence(p.tradeIds)))
    },
    "empty_reason" to if (proposals.isEmpty()) "Belum ada usulan dari evaluasi." else "")

fun StandInState.auditJson(): JSONObject = json("entries" to audit.reversed().sortedByDescending { it.time }.map {
    json("ts" to iso(it.time), "kind" to it.kind, "proposal_id" to it.proposalId, "param" to it.param, "old_value" to it.oldValue,
        "new_value" to it.newValue, "reason" to it.reason, "source" to it.source)
})

/** EMA-cross backtest of a strategy over the stored candles, with the request's params and costs. */
fun StandInState.backtestJson(body: JSONObject): JSONObject {
    val st = strategy(body.optString("strategy")) ?: return json("ok" to false, "error" to "Strategi tidak dikenal: ${body.optString("strategy")}")
    val params = body.optJSONObject("params") ?: JSONObject()
    val bt = body.optJSONObject("backtest_params") ?: JSONObject()
    fun p(key: String) = params.optDouble(key, st.param(key)).takeIf { !it.isNaN() } ?: st.param(key)
    val fastN = p("ema_fast").toInt()
    val slowN = p("ema_slow").toInt()
    val count = body.optInt("candles", 500).coerceIn(1, candles.size)
    if (count < slowN + 10) return json("ok" to false, "error" to "Jumlah candle terlalu sedikit untuk EMA $slowN")
    val from = candles.size - count
    val closes = candles.map { it.close }
    val fast = ema(closes, fastN)
    val slow = ema(closes, slowN)
    val lot = bt.optDouble("lot_size", 0.01)
    val cost = bt.optDouble("commission_per_lot", 7.0) * lot + (bt.optDouble("spread_points", 30.0) + bt.optDouble("slippage_points", 5.0)) * 0.01 * lot * 100
    val ohlc = bt.optString("model", "ohlc") == "ohlc"
    var equity = bt.optDouble("initial_deposit", 200.0)
    var peak = equity
    var maxDd = 0.0
    val curve = mutableListOf(equity)
    val results = mutableListOf<Double>()
    var i = from + slowN
    while (i < candles.size - 1) {
        val cross = (fast[i] - slow[i]) * (fast[i - 1] - slow[i - 1]) < 0
        if (!cross) { i++; continue }
        val side = if (fast[i] > slow[i]) "BUY" else "SELL"
        val sign = if (side == "BUY") 1 else -1
        val entry = candles[i].close
        val dist = atr(i) * p("sl_atr_mult")
        val exit = simulate(side, entry, entry - sign * dist, entry + sign * dist * p("tp_r_mult"), i + 1, 288, ohlc = ohlc)
            ?: Exit(candles.size - 1, candles.last().close, "end")
        val pnl = move(side, entry, exit.price) * lot * 100 - cost
        results.add(pnl)
        equity += pnl
        peak = max(peak, equity)
        if (peak > 0) maxDd = max(maxDd, (peak - equity) / peak * 100)
        curve.add(r2(equity))
        i = exit.index + 1
    }
    val gross = results.filter { it > 0 }.sum()
    val loss = -results.filter { it < 0 }.sum()
    return json("ok" to true, "strategy" to st.name, "symbol" to body.optString("symbol", SYMBOL),
        "stats" to json("net_profit" to r2(results.sum()), "total_trades" to results.size,
            "winrate" to if (results.isEmpty()) 0.0 else r2(results.count { it > 0 } * 100.0 / results.size),
            "profit_factor" to if (loss > 0) r2(gross / loss) else null, "max_drawdown" to r2(maxDd)),
        "equity_curve" to curve)
}
