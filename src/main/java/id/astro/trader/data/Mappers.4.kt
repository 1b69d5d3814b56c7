package id.astro.trader.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null only for a null object. Every other field falls back to a default, so a present but
 * empty object still yields a detail with found = false.
 */
fun mapMarkerDetail(json: JSONObject?): MarkerDetail? = if (json == null) null else MarkerDetail(
    found = json.optBoolean("found", false),
    status = json.optNullableString("status", "unknown"),
    positionId = if (json.isNull("position_id")) null else json.optLong("position_id"),
    dealId = if (json.isNull("deal_id")) null else json.optLong("deal_id"),
    side = json.optNullableString("side"),
    strategy = json.optNullableString("strategy", "Manual"),
    strategyLabel = json.optNullableString("strategy_label", "Manual"),
    entry = json.dblOrNull("entry"),
    stopLoss = json.dblOrNull("stop_loss"),
    takeProfit = json.dblOrNull("take_profit"),
    lot = json.dblOrNull("lot"),
    openTime = json.optNullableString("open_time"),
    exitPrice = json.dblOrNull("exit_price"),
    closeTime = json.optNullableString("close_time"),
    pnl = json.dblOrNull("pnl"),
    currency = json.optNullableString("currency"),
    closeReason = json.optNullableString("close_reason"),
    closeReasonNote = json.optNullableString("close_reason_note"),
    outcome = json.optNullableString("outcome"),
    floatingPnl = json.dblOrNull("floating_pnl"),
    currentPrice = json.dblOrNull("current_price"),
    note = json.optNullableString("note"),
)

// --- indicators stacked on the chart --------------------------------------
// These fields live on the root (NOT under "agent_overlay"). Absent fields
// -> null/0 numbers and empty lists. mapChartIndicators always returns a
// non-null bag so callers never need a null check.
fun mapChartIndicators(json: JSONObject?): ChartIndicators {
    // A null root gives an all-default bag, so the result is never null.
    if (json == null) return ChartIndicators()
    // Either of these may be null. Series then come back empty, and latest numbers come back null,
    // not 0.
    val s = json.obj("series")
    val l = json.obj("latest")
    fun series(key: String): List<ChartPoint> {
        // Non-object entries are dropped. A point with no "time" is kept with time 0.
        val arr = s?.arr(key) ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { p ->
                ChartPoint(time = p.optLong("time", 0L), value = p.dbl("value"))
            }
        }
    }
    // Route-specific optDouble: null when key is absent or NaN/invalid.
    fun lNum(key: String): Double? {
        // org.json's optDouble(key) with no fallback gives NaN when the key is absent or not
        // numeric. Mapping NaN to null lets callers skip drawing a level instead of plotting NaN.
        val v = l?.optDouble(key) ?: return null
        return if (v.isNaN()) null else v
    }
    // Timestamps and lookback default to 0 when absent, not null. allowedSides keeps each entry's
    // position, so a null or missing slot becomes "" rather than shortening the list.
    return ChartIndicators(
        strategy         = json.str("strategy", ""),
        emaFast          = series("ema_fast"),
        emaSlow          = series("ema_slow"),
        emaMid           = series("ema_mid"),
        rsi              = series("rsi"),
        vwap             = series("vwap"),
        donchianHigh     = series("donchian_high"),
        donchianLow      = series("donchian_low"),
        emaFastHtf       = series("ema_fast_htf"),
        emaSlowHtf       = series("ema_slow_htf"),
        emaFastLatest    = lNum("ema_fast"),
        emaSlowLatest    = lNum("ema_slow"),
        emaMidLatest     = lNum("ema_mid"),
        emaFastHtfLatest = lNum("ema_fast_htf"),
        emaSlowHtfLatest = lNum("ema_slow_htf"),
        rsiLatest        = lNum("rsi"),
        vwapLatest       = lNum("vwap"),
        breakoutHigh     = lNum("breakout_high"),
        breakoutLow      = lNum("breakout_low"),
        breakoutHiTs     = l?.optLong("breakout_high_ts", 0L) ?: 0L,
        breakoutLoTs     = l?.optLong("breakout_low_ts",  0L) ?: 0L,
        swingHigh        = lNum("swing_high"),
        swingLow         = lNum("swing_low"),
        swingHiTs        = l?.optLong("swing_high_ts", 0L) ?: 0L,
        swingLoTs        = l?.optLong("swing_low_ts",  0L) ?: 0L,
        buyTrigger       = lNum("buy_trigger"),
        sellTrigger      = lNum("sell_trigger"),
        allowedSides     = l?.arr("allowed_sides")?.let {
            (0 until it.length()).map { i -> it.optString(i, "") }
        } ?: emptyList(),
        lookback         = l?.optInt("lookback", 0) ?: 0,
        tpRMult          = lNum("tp_r_mult"),
    )
}

/**
 * Null when json is null or "agent_overlay" is not an object. Past this point no sub-overlay is
 * null.
 */
fun mapAgentOverlay(json: JSONObject?): AgentOverlay? {
    val overlay = json?.obj("agent_overlay") ?: return null
    // A missing section is replaced by an empty object. Its overlay is then built entirely from
    // the per-field defaults below, instead of failing or leaving the section null.
    val regime = overlay.obj("regime") ?: JSONObject()
    val technical = overlay.obj("technical") ?: JSONObject()
    val news = overlay.obj("news") ?: JSONObject()
    val volatility = overlay.obj("volatility") ?: JSONObject()
    val probability = overlay.obj("probability") ?: JSONObject()
    val supervisor = overlay.obj("supervisor") ?: JSONObject()
    val executor = overlay.obj("executor") ?: JSONObject()
    val evaluator = overlay.obj("evaluator") ?: JSONObject()
    // A plan exists only when the matching side object is present. Its entry, sl and tp come from
    // dbl with no per-field check.
    fun plan(raw: JSONObject?): ExecutorPlan? = raw?.let { ExecutorPlan(it.dbl("entry"), it.dbl("sl"), it.dbl("tp")) }

    // Non-object entries in "ob_zones" are skipped, so the zone list may be shorter than the
    // array.
    val obZones = technical.arr("ob_zones").let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            ObZone(
                low = it.dbl("low"),
                high = it.dbl("high"),
                direction = it.str("direction", ""),
                active = it.optBoolean("active", false),
                sinceTs = it.optLong("since_ts", 0L),
            )
        }
    }

    // Fields read through isNull stay null when the key is absent or JSON null, so "unknown" is
    // not shown as 0. Examples are news times, executor score and adx. Some defaults apply
    // whenever a key is missing, including from an empty section: emaFastN 20, emaSlowN 50,
    // lookback 20, tf "M5", minScore 60, minGap 10. Confidence becomes text through optInt, so
    // 72.6 shows as "72%". A null or absent confidence stays null.
    return AgentOverlay(
        price = overlay.dbl("price"),
        bid = overlay.dbl("bid"),
        ask = overlay.dbl("ask"),
        atrM5 = overlay.dbl("atr_m5"),
        spread = overlay.dbl("spread"),
        regime = RegimeOverlay(
            state = regime.str("state", ""),
            direction = regime.str("direction", ""),
            emaFast = regime.dbl("ema_fast"),
            emaSlow = regime.dbl("ema_slow"),
            emaFastN = regime.optInt("ema_fast_n", 20),
            emaSlowN = regime.optInt("ema_slow_n", 50),
            gap = regime.dbl("gap"),
            gapThreshold = regime.dbl("gap_threshold"),
            atrHtf = regime.dbl("atr_htf"),
            tf = regime.str("tf", "M5"),
            broken = regime.optBoolean("broken", false),
            brokenDir = regime.str("broken_dir", ""),
            adx = regime.dblOrNull("adx"),
            adxReading = regime.str("adx_reading", ""),
        ),
        technical = TechnicalOverlay(
            state = technical.str("state", ""),
            direction = technical.str("direction", ""),
            hiPrev = technical.dbl("hi_prev"),
            loPrev = technical.dbl("lo_prev"),
            hiPrevTs = technical.optLong("hi_prev_ts", 0L),
            loPrevTs = technical.optLong("lo_prev_ts", 0L),
            pullbackZoneSinceTs = technical.optLong("pullback_zone_since_ts", 0L),
            obZoneSinceTs = technical.optLong("ob_zone_since_ts", 0L),
            lookback = technical.optInt("lookback", 20),
            body = technical.dbl("body"),
            bodyMin = technical.dbl("body_min"),
            chaseUp = technical.dbl("chase_up"),
            chaseDown = technical.dbl("chase_down"),
            chaseMax = technical.dbl("chase_max"),
            distToHigh = technical.dbl("dist_to_high"),
            distToLow = technical.dbl("dist_to_low"),
            strategy = technical.str("strategy", ""),
            strategyLabel = technical.str("strategy_label", "").ifBlank {
                // A blank or missing label falls back to a short label derived from the strategy
                // id.
                shortStrategyLabel(technical.str("strategy", ""))
            },
            pullbackDir = technical.str("pullback_dir", ""),
            pullbackLevel = technical.dbl("pullback_level"),
            pullbackZoneEdge = technical.dbl("pullback_zone_edge"),
            pullbackZone = technical.dbl("pullback_zone"),
            pullbackDrop = technical.dbl("pullback_drop"),
            pullbackDropMin = technical.dbl("pullback_drop_min"),
            pullbackBounceMin = technical.dbl("pullback_bounce_min"),
            pullbackInZone = technical.optBoolean("pullback_in_zone", false),
            pullbackBounce = technical.optBoolean("pullback_bounce", false),
            obDir = technical.str("ob_dir", ""),
            obZoneLow = technical.dbl("ob_zone_low"),
            obZoneHigh = technical.dbl("ob_zone_high"),
            obZones = obZones,
            strategies = technical.arr("strategies").let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { strat ->
                    val detail = strat.obj("detail")
                    // Absent "detail" or "last_trade" leaves the item's detail or lastTrade null,
                    // not an empty object.
                    val lastTrade = strat.obj("last_trade")
                    // A missing "enabled" defaults to true, so strategies count as enabled unless
                    // the payload says otherwise. A blank "short" reuses "waiting", and a blank
                    // "label" is derived from "id".
                    StrategyLegendItem(
                        id = strat.str("id", ""),
                        label = strat.str("label", "").ifBlank { shortStrategyLabel(strat.str("id", "")) },
                        enabled = strat.optBoolean("enabled", true),
                        state = strat.str("state", ""),
                        direction = strat.str("direction", ""),
                        condition = strat.str("condition", ""),
                        waiting = strat.str("waiting", ""),
                        short = strat.str("short", "").ifBlank { strat.str("waiting", "") },
                        detail = detail?.let { d ->
                            val funnel = d.arr("funnel").let { farr ->
                                (0 until farr.length()).mapNotNull { farr.optJSONObject(it) }.map { f ->
                                    StrategyFunnelStep(
                                        label = f.str("label", ""),
                                        value = f.str("value", ""),
                                        ok = f.optBoolean("ok", false),
                                    )
                                }
                            }
                            // Funnel steps and params keep their array order. Non-object entries
                            // are dropped.
                            val params = d.arr("params").let { parr ->
                                (0 until parr.length()).mapNotNull { parr.optJSONObject(it) }.map { p ->
                                    StrategyParam(name = p.str("name", ""), value = p.str("value", ""))
                                }
                            }
                            // adx uses dblOrNull so a strategy without an ADX reading can be told
                            // apart from one reading 0.
                            StrategyDetail(
                                funnel = funnel,
                                params = params,
                                adx = d.dblOrNull("adx"),
                                adxReading = d.str("adx_reading", ""),
                                adxRelevant = d.optBoolean("adx_relevant", false),
                                adxGateOn = d.optBoolean("adx_gate_on", false),
                                adxBlocked = d.optBoolean("adx_blocked", false),
                            )
                        },
                        lastTrade = lastTrade?.let { lt ->
                            StrategyLastTrade(
                                date = lt.str("date", ""),
                                time = lt.str("time", ""),
                                direction = lt.str("direction", ""),
                                entry = lt.dblOrNull("entry"),
                                lot = lt.dblOrNull("lot"),
                                stopLoss = lt.dblOrNull("stop_loss"),
                                takeProfit = lt.dblOrNull("take_profit"),
                                orderId = if (lt.isNull("order_id")) null else lt.optLong("order_id"),
                            )
                        },
                    )
                }
            },
        ),
        news = NewsOverlay(
            inWindow = news.optBoolean("in_window", false),
            event = news.str("event", ""),
            releaseTs = if (news.isNull("release_ts")) null else news.optLong("release_ts"),
            minutesTo = if (news.isNull("minutes_to")) null else news.optDouble("minutes_to"),
            direction = news.str("direction", ""),
            strength = if (news.isNull("strength")) null else news.optInt("strength"),
            nextEvent = news.str("next_event", ""),
            nextTs = if (news.isNull("next_ts")) null else news.optLong("next_ts"),
            nextMinutesTo = if (news.isNull("next_minutes_to")) null else news.optDouble("next_minutes_to"),
        ),
        volatility = VolatilityOverlay(
            atr = volatility.dbl("atr"),
            atrMin = volatility.dbl("atr_min"),
            atrMax = volatility.dbl("atr_max"),
            spread = volatility.dbl("spread"),
            maxSpread = volatility.dbl("max_spread"),
            atrOk = volatility.optBoolean("atr_ok", false),
            spreadOk = volatility.optBoolean("spread_ok", false),
        ),
        probability = ProbabilityOverlay(
            analysts = probability.arr("analysts").let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
                    // The analyst name comes from the "role" key, not "name".
                    ProbabilityAnalyst(name = it.str("role", ""), verdict = it.str("verdict", ""), direction = it.str("direction", ""))
                }
            },
            scoreUp = probability.optInt("score_up", 0),
            scoreDown = probability.optInt("score_down", 0),
            minScore = probability.optInt("min_score", 60),
            minGap = probability.optInt("min_gap", 10),
            consensus = probability.optBoolean("consensus", false),
            direction = probability.str("direction", ""),
            confidence = if (probability.isNull("confidence")) null else "${probability.optInt("confidence")}%",
        ),
        supervisor = SupervisorOverlay(
            gates = supervisor.arr("gates").let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
                    // The gate name comes from "role", and score holds the "detail" text, not a
                    // number.
                    SupervisorGate(name = it.str("role", ""), ok = it.optBoolean("ok", false), score = it.str("detail", ""))
                }
            },
            scoreUp = supervisor.optInt("score_up", 0),
            scoreDown = supervisor.optInt("score_down", 0),
            minScore = supervisor.optInt("min_score", 60),
            minGap = supervisor.optInt("min_gap", 10),
            verdict = supervisor.str("verdict", ""),
            direction = supervisor.str("direction", ""),
        ),
        executor = ExecutorOverlay(
            state = executor.str("state", ""),
            direction = executor.str("direction", ""),
            score = if (executor.isNull("score")) null else executor.optInt("score"),
            planBuy = plan(executor.obj("planned")?.obj("BUY")),
            planSell = plan(executor.obj("planned")?.obj("SELL")),
            slR = executor.dbl("sl_r"),
            tpR = executor.dbl("tp_r"),
            atr = executor.dbl("atr"),
            strategy = executor.str("strategy", ""),
            strategyLabel = executor.str("strategy_label", ""),
        ),
        evaluator = EvaluatorOverlay(
            closedToday = evaluator.optInt("closed_today", 0),
            wins = evaluator.optInt("wins", 0),
            losses = evaluator.optInt("losses", 0),
            pnl = evaluator.dbl("pnl"),
            summary = evaluator.str("summary", ""),
        ),
    )
}

/**
 * Each entry is expected as "[HH:mm] message", possibly wrapped in HTML.
 */
fun mapLogEntries(json: JSONObject): List<LogEntry> {
    // A missing or non-array "logs" gives an empty list.
    val logs = json.optJSONArray("logs") ?: return emptyList()
    return (0 until logs.length()).mapNotNull { index ->
        val raw = logs.optString(index, "")
        // Strip HTML tags and collapse whitespace before parsing "[HH:mm] message".
        val clean = raw.replace(Regex("<[^>]+>"), "").replace(Regex("\\s+"), " ").trim()
        // Entries that were empty, or held only tags or whitespace, are dropped.
        if (clean.isBlank()) return@mapNotNull null
        // Tags are stripped first, so markup around the time still matches. For example,
        // "<b>[09:15]</b>  Order\n placed" cleans to "[09:15] Order placed", giving time "09:15"
        // and message "Order placed".
        val match = Regex("^\\[(\\d{2}:\\d{2})]\\s*(.*)$").find(clean)
        // Lines without a leading time are kept whole with an empty time rather than dropped.
        if (match != null) LogEntry(time = match.groupValues[1], message = match.groupValues[2]) else LogEntry("", clean)
    }
}
