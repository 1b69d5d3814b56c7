/*
 * Turns JSON payloads from the trading backend into the app's state and display models: dashboard
 * status, strategies, engine metrics, journal, funds, risk and backtest settings, evaluation tabs,
 * news, ticker and log lines, candles and chart overlays. Most mappers take the previous state and
 * return a copy, so a missing key usually keeps the old value while a present key replaces it. The
 * private JSONObject helpers str, dbl, dblOrNull, intv, obj and arr treat an absent key and a JSON
 * null alike, which lets the mappers read optional fields without null checks. Ticker text passes
 * through normalizeTickerMoney and then operativeTickerLine, which can rewrite agent lines to
 * match the current OperativeDecision. The time helpers convert between WIB wall time and a broker
 * zone built from a minute offset.
 */
package id.astro.trader.data

import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the next DashboardState from one status payload by copying previous and overwriting each
 * field from its key. Depending on the field, a missing key falls back to the previous value, a
 * fixed default or null. Funding figures, equity history, agents, the LLM and operative blocks and
 * guardian each have their own keep-previous rule, traced below. The copy always sets
 * serverOnline, so a caller should pass only a payload that actually parsed.
 */
fun mapStatus(json: JSONObject, previous: DashboardState): DashboardState {
    val equity = json.dbl("equity", previous.equity)
    // daily_pnl wins. pnl_today is read only when daily_pnl is absent, null or unparsable, and the
    // previous dailyProfit is used only when both fail.
    val pnl = json.dbl("daily_pnl", json.dbl("pnl_today", previous.dailyProfit))
    val pnlPct = json.dbl("pnl_pct", 0.0)
    val lossLimit = json.dbl("loss_limit", previous.dailyBudget)
    val limitUsed = json.dbl("loss_limit_used", previous.dailyLossUsed)
    // The remaining loss budget is null unless a positive loss_limit is known. A missing or null
    // loss_remaining_usd is derived as limit plus today's PnL: limit 100 with PnL -30 gives 70,
    // and a profit of +20 gives 120, which is above the limit.
    val remUsd = if (lossLimit > 0) {
        if (json.isNull("loss_remaining_usd")) lossLimit + pnl else json.dbl("loss_remaining_usd")
    } else null
    val remPct = if (lossLimit > 0) {
        // The derived percentage divides the same sum by the limit: limit 100 with PnL -30 gives
        // 70.0. The division cannot hit zero because this branch requires lossLimit > 0.
        if (json.isNull("loss_remaining_pct")) (lossLimit + pnl) / lossLimit * 100.0 else json.dbl("loss_remaining_pct")
    } else null
    // A false funding_loaded makes deposit, withdraw and net all null, whatever else the payload
    // holds. A payload without the flag counts as loaded.
    val fundingLoaded = json.optBoolean("funding_loaded", true)
    val deposit =
        when {
            !fundingLoaded -> null
            // deposit_total takes precedence, and the plain deposit key is read only when
            // deposit_total is absent entirely. Both absent yields the -1.0 sentinel, which
            // depositKeep turns into the previous value. A key that is present but null lands in
            // the else branch and clears the deposit to null.
            json.has("deposit_total") && !json.isNull("deposit_total") -> json.dbl("deposit_total", -1.0)
            !json.has("deposit_total") && json.has("deposit") && !json.isNull("deposit") -> json.dbl("deposit", -1.0)
            !json.has("deposit_total") && !json.has("deposit") -> -1.0
            else -> null
        }
    // A negative value marks a missing key; a zero never replaces a known positive amount.
    val depositKeep = when {
        deposit == null -> null
        deposit < 0.0 -> previous.deposit
        // Worked example: a previous deposit of 500 and a server value of 0 keep 500. With a
        // previous null or 0, a server 0 stays 0.
        deposit == 0.0 && (previous.deposit ?: 0.0) > 0.0 -> previous.deposit
        else -> deposit
    }
    val withdraw =
        when {
            !fundingLoaded -> null
            json.has("withdraw") && !json.isNull("withdraw") -> {
                val w = json.dbl("withdraw")
                // Negative withdrawals are stored as positive amounts, so -150 becomes 150. As a
                // result a server value can never equal the -1.0 sentinel used for an absent key.
                if (w < 0) -w else w
            }
            // An absent withdraw key becomes the -1.0 sentinel. A key that is present but null
            // falls to the else branch and yields null.
            !json.has("withdraw") -> -1.0
            else -> null
        }
    // Mirrors depositKeep: the -1.0 sentinel restores previous.withdraw, and a server zero never
    // overwrites a known positive amount.
    val withdrawKeep =
        when (withdraw) {
            null -> null
            -1.0 -> previous.withdraw
            0.0 -> if ((previous.withdraw ?: 0.0) > 0.0) previous.withdraw else withdraw
            else -> withdraw
        }
    val net =
        when {
            !fundingLoaded -> null
            json.has("net") && !json.isNull("net") -> {
                val serverNet = json.dbl("net")
                // When a kept funding value replaced a zero from the server, recompute net locally.
                if (
                    (deposit == 0.0 && (previous.deposit ?: 0.0) > 0.0) ||
                    (withdraw == 0.0 && (previous.withdraw ?: 0.0) > 0.0)
                ) {
                    // Net is equity minus deposit plus withdrawals, with a null kept value counted
                    // as 0. Equity 520, a kept deposit of 500 and withdraw 0 give net 20, in place
                    // of whatever net the server sent.
                    equity - (depositKeep ?: 0.0) + (withdrawKeep ?: 0.0)
                } else {
                    serverNet
                }
            }
            // An absent net key keeps the previous net, while a present but null key gives null.
            !json.has("net") -> previous.net
            else -> null
        }
    val currency =
        when {
            // The currency goes through normalizeCurrencyCode. Without a non-null key the previous
            // code stays.
            json.has("currency") && !json.isNull("currency") -> normalizeCurrencyCode(json.str("currency"))
            else -> previous.currency
        }
    val eqHistArr = json.arr("equity_history")
    // Only positive equity points enter the history, so zeros, nulls and non-object items are
    // dropped. An array that leaves nothing, including an absent one, keeps the previous history.
    val equityHistory = buildList {
        for (i in 0 until eqHistArr.length()) {
            val point = eqHistArr.optJSONObject(i) ?: continue
            val e = point.dbl("equity")
            if (e > 0) add(e.toFloat())
        }
    }.ifEmpty { previous.equityHistory }
    val pos = json.obj("positions")
    val posState = pos?.let { it.str("state") }.orEmpty()
    // A position counts as open only when the positions object exists and its state is neither
    // blank nor the literal No Trade. Every later position field depends on this flag.
    val hasPosition = pos != null && posState.isNotBlank() && posState != "No Trade"
    // The symbol defaults to XAUUSD even when no position is open.
    val posSymbol = pos?.let { it.str("symbol") }.orEmpty().ifBlank { "XAUUSD" }
    val posSideBase = (pos?.let { it.str("side") }.orEmpty()).uppercase()
    // The side is upper-cased and kept only when it is BUY or SELL. Any other side of an open
    // position shows as OPEN, so side long gives OPEN, and without a position the side is No
    // Trade.
    val posSide = when {
        !hasPosition -> "No Trade"
        posSideBase == "BUY" || posSideBase == "SELL" -> posSideBase
        else -> "OPEN"
    }
    val posEntry = if (hasPosition && pos != null) pos.dbl("entry", 0.0) else 0.0
    val posLot = if (hasPosition && pos != null) pos.dbl("lot", 0.0) else 0.0
    // stop_loss is preferred, and sl is read only when stop_loss is missing, zero or negative.
    // take_profit and tp follow the same rule. All position prices stay 0.0 without an open
    // position.
    val posSl = if (hasPosition) {
        val primarySl = if (pos != null) pos.dbl("stop_loss", 0.0) else 0.0
        if (primarySl > 0) primarySl else if (pos != null) pos.dbl("sl", 0.0) else 0.0
    } else 0.0
    val posTp = if (hasPosition) {
        val primaryTp = if (pos != null) pos.dbl("take_profit", 0.0) else 0.0
        if (primaryTp > 0) primaryTp else if (pos != null) pos.dbl("tp", 0.0) else 0.0
    } else 0.0
    // Floating PnL stays null both without a position and when floating_pnl is absent or null, so
    // unknown can be told apart from zero.
    val posFloating = if (hasPosition && pos != null && !pos.isNull("floating_pnl")) pos.dbl("floating_pnl") else null
    // Quotes keep their previous value when the key is absent or unparsable.
    val ask = json.dbl("ask", previous.ask)
    val bid = json.dbl("bid", previous.bid)
    // Accepted only as an integer, clamped to 0..6, so "9" becomes 6. A blank or unparsable value
    // falls back to the local brokerDayIndex().
    val dayActive = json.optString("day_active", "").trim().toIntOrNull()?.coerceIn(0, 6) ?: brokerDayIndex()
    // The broker connection comes only from the top-level connected flag and defaults to false. A
    // payload without it therefore shows the Belum Terhubung label.
    val mt5Connected = json.optBoolean("connected", false)
    val runtimeStopped = json.optBoolean("stopped", false)
    val brokerConnected = mt5Connected
    val brokerLabel = if (brokerConnected) "Connected" else "Belum Terhubung"
    // Each object in agents becomes an AiAgentCard, and non-object entries are skipped. The mark
    // glyph selects a green, red or blank colour tone. The verdict code selects a short label, and
    // unknown codes are shown exactly as sent.
    val aiAgents = buildList {
        val arr = json.arr("agents")
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val mark = obj.str("mark")
            val markTone = when (mark) {
                "▲" -> "green"
                "▼" -> "red"
                "✓" -> "green"
                "✕", "✖" -> "red"
                else -> ""
            }
            val verdictCode = obj.str("verdict")
            val verdictLabel = when (verdictCode) {
                "agree" -> "setuju"
                "agree_up" -> "setuju"
                "agree_down" -> "setuju"
                "reject" -> "tolak"
                "pending" -> "netral"
                else -> verdictCode
            }
            val liveLines = buildList {
                // Both the snake_case and camelCase spellings are accepted for the list fields.
                // Lines are trimmed, and blank ones are dropped.
                val a = obj.optJSONArray("live_lines") ?: obj.optJSONArray("liveLines")
                if (a == null) return@buildList
                for (j in 0 until a.length()) {
                    val text = a.optString(j, "").trim()
                    if (text.isNotBlank()) add(text)
                }
            }
            val monitorData = buildList {
                val a = obj.optJSONArray("monitor_data") ?: obj.optJSONArray("monitorData")
                if (a == null) return@buildList
                for (j in 0 until a.length()) {
                    val item = a.optJSONObject(j) ?: continue
                    val l = item.optString("label", "").trim()
                    val v = item.optString("value", "").trim()
                    // A monitor row is kept when either its label or its value is non-blank, so a
                    // row with only a label still shows.
                    if (l.isNotBlank() || v.isNotBlank()) add(AgentDataRow(label = l, value = v))
                }
            }
            // llm_note may arrive under either spelling, and as an object or a plain string. Any
            // other type, including absence, yields three blank strings.
            val llmNoteRaw =
                when {
                    !obj.isNull("llm_note") -> obj.opt("llm_note")
                    !obj.isNull("llmNote") -> obj.opt("llmNote")
                    else -> null
                }
            val (llmNote, llmNoteBarTs, llmNoteAt) = when (llmNoteRaw) {
                is JSONObject -> {
                    val text =
                        llmNoteRaw.optNullableString("text").ifBlank { llmNoteRaw.optNullableString("note") }
                    val barTs =
                        llmNoteRaw.optNullableString("bar_ts").ifBlank { llmNoteRaw.optNullableString("barTs") }
                    val at = llmNoteRaw.optNullableString("at")
                    Triple(text, barTs, at)
                }
                is String -> {
                    // String form: the bar timestamp and time come from sibling keys on the agent
                    // object, llm_note_bar_ts with llm_note_bar as fallback, and llm_note_at.
                    val barTs = obj.optNullableString("llm_note_bar_ts").ifBlank { obj.optNullableString("llm_note_bar") }
                    val at = obj.optNullableString("llm_note_at")
                    Triple(llmNoteRaw, barTs, at)
                }
                else -> Triple("", "", "")
            }
            // status receives the translated verdict label, while the verdictLabel field takes the
            // server's verdict_label text. lastEvalAt accepts both spellings. strategyLabel falls
            // back to shortStrategyLabel of the raw strategy id.
            add(
                AiAgentCard(
                    agent = obj.str("name"),
                    role = obj.str("role"),
                    verdict = obj.str("verdict"),
                    status = verdictLabel,
                    activity = obj.str("activity"),
                    liveLines = liveLines,
                    monitorData = monitorData,
                    llmNote = llmNote,
                    llmNoteBarTs = llmNoteBarTs,
                    llmNoteAt = llmNoteAt,
                    lastEvalAt = obj.str("last_eval_at").ifBlank { obj.str("lastEvalAt") },
                    confidence = obj.str("confidence"),
                    verdictMark = mark,
                    verdictMarkColor = markTone,
                    verdictLabel = obj.str("verdict_label"),
                    direction = obj.str("direction"),
                    strategy = obj.str("strategy"),
                    strategyLabel = obj.str("strategy_label").ifBlank { shortStrategyLabel(obj.str("strategy")) },
                    confirmed = obj.optBoolean("confirmed", false),
                ),
            )
        }
    }.ifEmpty { previous.aiAgents }
    val liveFlag =
        run {
            // Numbers count as true when non-zero. Strings are trimmed and lower-cased and must
            // read exactly true or false, so the text yes or 1 gives null and defers to the broker
            // account's flag.
            fun asBool(value: Any?): Boolean? =
                when (value) {
                    is Boolean -> value
                    is Number -> value.toInt() != 0
                    is String -> value.trim().lowercase().toBooleanStrictOrNull()
                    else -> null
                }
            // The top-level flag wins; the broker account is only asked when it gives no answer.
            val topFlag = if (json.has("is_live") && !json.isNull("is_live")) asBool(json.opt("is_live")) else null
            topFlag
                ?: json.optJSONObject("broker_account")
                    ?.takeIf { acc -> acc.has("is_live") && !acc.isNull("is_live") }
                    ?.let { acc -> asBool(acc.opt("is_live")) }
        }
    // mode defaults to demo when absent. A non-blank value is capitalized, so LIVE becomes Live,
    // and it is upper-cased again later for accountMode.
    val modeRaw = json.str("mode", "demo")
    val modeLabel =
        when {
            // A resolved live flag overrides the mode text: is_live true with mode demo still
            // gives Live.
            liveFlag != null -> if (liveFlag) "Live" else "Demo"
            modeRaw.isNotBlank() -> {
                val low = modeRaw.lowercase()
                low.take(1).uppercase() + low.drop(1)
            }
            else -> "Demo"
        }
    // bot_enabled falls back to running and then to true. The bot counts as stopped when either
    // stopped is true or this flag is false, and botRunning repeats the same lookup.
    val botEnabledFlag = json.optBoolean("bot_enabled", json.optBoolean("running", true))
    val stopped = runtimeStopped || !botEnabledFlag
    val brokerName = previous.brokerName
    val accountLogin = previous.accountLogin
    val aiEnabled = json.optBoolean("ai_enabled", previous.aiEnabled)
    val mode = modeLabel.uppercase()
    val finalAgents = aiAgents.ifEmpty { previous.aiAgents }
    val brokerTime = json.str("broker_time", "")
    val brokerTz = json.str("broker_tz", "")
    // The zone text is appended only when a broker time is present: a time plus a non-blank
    // broker_tz gives the time, a space and the zone. A blank time gives an empty string even when
    // a zone is sent.
    val brokerTimeShown =
        brokerTime
            .takeIf { it.isNotBlank() }
            ?.let { if (brokerTz.isNotBlank()) "$it $brokerTz" else it }
            .orEmpty()
    val brokerOffset = json.optInt("broker_utc_offset_min", previous.brokerUtcOffsetMin)
    // server_time from the payload is preferred, and the local clock formatted by wibNow is used
    // otherwise. Both get a WIB suffix.
    val backendServerNow = json.str("server_time", "").ifBlank { wibNow() } + " WIB"
    val idleReason = json.optString("idle_reason", "").trim()
    val idleCode = json.optString("idle_code", "").trim()
    val dailyTp = 0.0
    val botRunning = json.optBoolean("bot_enabled", json.optBoolean("running", true))
    // trades_today stays null when absent so the counter can be hidden. max_trades falls back to
    // max_trades_per_day and then to null.
    val tradesToday = if (json.has("trades_today") && !json.isNull("trades_today")) json.optInt("trades_today") else null
    val maxTrades =
        when {
            json.has("max_trades") && !json.isNull("max_trades") -> json.optInt("max_trades")
            json.has("max_trades_per_day") && !json.isNull("max_trades_per_day") -> json.optInt("max_trades_per_day")
            else -> null
        }
    // A parsed payload marks the backend connected.
    // The LLM decision and operative blocks keep their previous value only when their object is
    // missing.
    return previous.copy(
        serverOnline = true,
        connectionLabel = brokerLabel,
        brokerName = brokerName,
        accountLogin = accountLogin,
        aiEnabled = aiEnabled,
        accountMode = mode,
        engineMode = json.str("engine_mode", previous.engineMode).ifBlank { previous.engineMode },
        fallbackReason = json.str("fallback_reason", previous.fallbackReason),
        fallbackCount24h = json.intv("fallback_count_24h", previous.fallbackCount24h),
        llmDecision =
            json.obj("llm_decision")?.let { d ->
                LlmDecision(
                    action = d.str("action"),
                    confidence = d.intv("confidence", 0),
                    strategy = d.str("strategy"),
                    sl = d.dblOrNull("sl"),
                    tp = d.dblOrNull("tp"),
                    lot = d.dblOrNull("lot"),
                    reason = d.str("reason"),
                    at = d.str("at"),
                    validatorOk = d.optBoolean("validator_ok", false),
                )
            } ?: previous.llmDecision,
        operative =
            json.obj("operative")?.let { op ->
                OperativeDecision(
                    source = op.str("source"),
                    action = op.str("action"),
                    supervisorLabel = op.str("supervisor_label").ifBlank { op.str("supervisorLabel") },
                    executorLabel = op.str("executor_label").ifBlank { op.str("executorLabel") },
                    barTs = op.str("bar_ts").ifBlank { op.str("barTs") },
                    barLabel = op.str("bar_label").ifBlank { op.str("barLabel") },
                    blockedBy =
                        op.obj("blocked_by")?.let { guard ->
                            OperativeBlockedBy(
                                guard = guard.str("guard"),
                                reason = guard.str("reason"),
                            )
                        },
                    rule =
                        op.obj("rule")?.let { rule ->
                            OperativeRule(
                                verdict = rule.str("verdict"),
                                score = rule.intv("score", 0),
                                strategy = rule.str("strategy"),
                                barTs = rule.str("bar_ts").ifBlank { rule.str("barTs") },
                            )
                        },
                    llm =
                        op.obj("llm")?.let { llm ->
                            OperativeLlm(
                                action = llm.str("action"),
                                at = llm.str("at"),
                                reason = llm.str("reason"),
                            )
                        },
                    rejectionReason = op.str("rejection_reason").ifBlank { op.str("rejectionReason") },
                    rejectedDirection = op.str("rejected_direction").ifBlank { op.str("rejectedDirection") },
                )
            } ?: previous.operative,
        guardian =
            if (!json.has("guardian")) {
                // guardian tells absence apart from null: a missing key keeps the previous status
                // unchanged.
                previous.guardian
            } else {
                // A guardian key that is present but null, or that is not an object, clears
                // guardian to null. Inside the object, defaults fill any missing field, with state
                // tidak_diketahui and both gate flags false when gate is absent.
                json.obj("guardian")?.let { g ->
                    GuardianStatus(
                        active = g.optBoolean("active", false),
                        positionId = g.optNullableStringOrNull("position_id"),
                        state = g.str("state", "tidak_diketahui"),
                        reason = g.str("reason"),
                        progressR = g.dblOrNull("progress_r"),
                        peakProgressR = g.dblOrNull("peak_progress_r"),
                        retraceR = g.dblOrNull("retrace_r"),
                        distSlR = g.dblOrNull("dist_sl_r"),
                        distTpR = g.dblOrNull("dist_tp_r"),
                        distTpAtr = g.dblOrNull("dist_tp_atr"),
                        regime = g.optNullableStringOrNull("regime"),
                        adx = g.dblOrNull("adx"),
                        slLocked = g.dblOrNull("sl_locked"),
                        tpTightened = g.optBoolean("tp_tightened", false),
                        lastAction = g.optNullableStringOrNull("last_action"),
                        lastActionAt = g.optNullableStringOrNull("last_action_at"),
                        floatingUsd = g.dblOrNull("floating_usd"),
                        gatePower = g.obj("gate")?.optBoolean("power", false) ?: false,
                        gateAiEnabled = g.obj("gate")?.optBoolean("ai_enabled", false) ?: false,
                    )
                }
            },
        aiAgents = finalAgents,
        aiTicksEvaluated = json.optInt("ai_ticks_evaluated", previous.aiTicksEvaluated),
        aiSignalsEvaluated = json.optInt("ai_signals_evaluated", previous.aiSignalsEvaluated),
        brokerTime = brokerTimeShown,
        brokerUtcOffsetMin = brokerOffset,
        wibTime = backendServerNow,
        activeDay = dayActive,
        botStopped = stopped,
        marketClosed = json.optBoolean("market_closed", false),
        idleReason = idleReason,
        idleCode = idleCode,
        equity = equity,
        dailyBudget = lossLimit,
        dailyProfit = pnl,
        dailyProfitPct = pnlPct,
        dailyLossUsed = limitUsed,
        dailyLossLimit = lossLimit,
        lossRemaining = remUsd,
        lossRemainingPct = remPct,
        deposit = depositKeep,
        withdraw = withdrawKeep,
        net = net,
        currency = currency,
        ask = ask,
        bid = bid,
        noTrade = !hasPosition,
        tradeSide = posSide,
        tradeSymbol = posSymbol,
        entry = if (hasPosition && posEntry > 0) posEntry.format(2) else "--",
        lot = if (hasPosition && posLot > 0) posLot.format(2) else "--",
        sl = if (hasPosition && posSl > 0) posSl.format(2) else "--",
        tp = if (hasPosition && posTp > 0) posTp.format(2) else "--",
        entryPrice = posEntry,
        slPrice = posSl,
        tpPrice = posTp,
        tradeStrategy = pos?.let { it.str("strategy_label") }.orEmpty()
            .ifBlank { shortStrategyLabel(pos?.let { it.str("strategy") }.orEmpty()) },
        tradePnl = posFloating,
        beEnabled = previous.beEnabled,
        trailingEnabled = previous.trailingEnabled,
        trailingTriggered = previous.trailingTriggered,
        candleRemainingSec = json.intv("candle_remaining_sec", 300).coerceIn(0, 300),
        candleCountdown =
            run {
                // The countdown text uses the same clamped seconds: 125 gives 02:05, a missing
                // value gives 05:00 and -10 gives 00:00.
                val sec = json.intv("candle_remaining_sec", 300).coerceIn(0, 300)
                "%02d:%02d".format(Locale.US, sec / 60, sec % 60)
            },
        equityHistory = equityHistory,
        botRunning = botRunning,
        tradesToday = tradesToday,
        maxTradesPerDay = maxTrades,
        newsMonitoredCount = if (json.has("news_monitored_count") && !json.isNull("news_monitored_count")) json.optInt("news_monitored_count") else mapNewsMonitored(json)?.size,
        newsMonitored = mapNewsMonitored(json),
    )
}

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

/**
 * Rebuilds the strategy list from the strategies array and keys each entry by its lower-cased
 * name, so it can reuse the previous description. An empty array returns previous unchanged. So
 * does an array in which no item is an object with a name.
 */
fun mapStrategies(json: JSONObject, previous: List<StrategyItem>): List<StrategyItem> {
    val strategies = json.arr("strategies")
    if (strategies.length() == 0) return previous
    val prevMap = previous.associateBy { it.backendKey }
    return (0 until strategies.length()).mapNotNull { i ->
        val obj = strategies.optJSONObject(i) ?: return@mapNotNull null
        // Items without a name are skipped. The raw name is kept for display and the lower-cased
        // copy for lookups.
        val backend = obj.str("name").ifBlank { return@mapNotNull null }
        val key = backend.lowercase()
        val role = obj.str("role")
        val indArr = obj.optJSONArray("indicators")
        val inds = buildList {
            if (indArr != null) {
                for (j in 0 until indArr.length()) {
                    val ind = indArr.optString(j, "")
                    // Each non-blank indicator name becomes an entry flagged true with an empty
                    // third field. The indicator count is simply the size of this list.
                    if (ind.isNotBlank()) add(StrategyIndicator(ind, true, ""))
                }
            }
        }
        val indCount = inds.size
        // Directions default to both BUY and SELL, and a false allow_long or allow_short removes
        // that side.
        val dirs = buildList {
            if (obj.optBoolean("allow_long", true)) add("BUY")
            if (obj.optBoolean("allow_short", true)) add("SELL")
        }
        val specMap = mutableMapOf<String, ParamSpec>()
        val paramRows = buildList {
            val paramsArr = obj.optJSONArray("params")
            // Structured params give key/value rows plus one ParamSpec per key. Rows with a blank
            // key or a null value are skipped. A repeated key adds a second row but keeps only the
            // last spec in specMap.
            if (paramsArr != null && paramsArr.length() > 0) {
                for (j in 0 until paramsArr.length()) {
                    val p = paramsArr.optJSONObject(j) ?: continue
                    val k = p.optString("key", "")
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
                // Without a params array, a fixed set of six keys is read from the strategy object
                // itself, and any absent key shows as 0.
                add("body_atr" to obj.dbl("body_atr").trim())
                add("ema" to obj.intv("ema").toString())
                add("ema2" to obj.intv("ema2").toString())
                add("lookback" to obj.intv("lookback").toString())
                add("max_sl_atr" to obj.dbl("max_sl_atr").trim())
                add("tp_r_mult" to obj.dbl("tp_r_mult").trim())
            }
        }
        // The role text wins. A blank role reuses the description of the previous item with the
        // same lower-cased key, and is blank when there is no such item.
        val desc = role.ifBlank { prevMap[key]?.description.orEmpty() }
        val enabled = obj.optBoolean("enabled", true)
        // ema stays null unless it is positive.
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

/**
 * Flat mapping of the engine metrics payload. Nullable fields stay null when their key is absent
 * or null. The llm block is optional and gives blank strings and strength 0 when missing.
 * llm_tokens is read from the top level, not from inside llm.
 */
fun mapEngineMetrics(json: JSONObject): EngineMetrics {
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
        llmTokens = if (json.isNull("llm_tokens")) null else json.optInt("llm_tokens"),
        llmLastAt = llm?.str("last_at").orEmpty(),
        llmLastError = llm?.str("last_error").orEmpty(),
        atrM5 = if (json.isNull("atr_m5")) null else json.optDouble("atr_m5"),
    )
}

/**
 * Builds journal statistics, trades, the equity curve and per-strategy rows from one payload.
 * Every money text is formatted in the payload currency when it has one, else in the normalized
 * currency argument. Period and label come from the caller, not from the payload.
 */
fun mapJournal(
    json: JSONObject,
    previous: JournalState,
    period: String,
    periodLabel: String,
    currency: String = "",
): JournalState {
    val statsRaw = json.obj("stats")
    val cur = when {
        json.has("currency") && !json.isNull("currency") -> normalizeCurrencyCode(json.str("currency"))
        else -> normalizeCurrencyCode(currency)
    }

    // Aggregate statistics.
    val pfText = pfText(statsRaw?.opt("profit_factor"))
    // Each aggregate stays null when stats or its key is missing, and is shown later as -.
    val winRate = statsRaw?.takeIf { !it.isNull("win_rate") }?.dbl("win_rate")
    val avgRr = statsRaw?.takeIf { !it.isNull("avg_rr") }?.dbl("avg_rr")
    val expectancy = statsRaw?.takeIf { !it.isNull("expectancy") }?.dbl("expectancy")
    val maxDd = statsRaw?.takeIf { !it.isNull("max_dd") }?.dbl("max_dd")
    val recovery = statsRaw?.takeIf { !it.isNull("recovery") }?.dbl("recovery")

    // Journeys.
    val trades = buildList {
        val tradesArr = json.arr("trades")
        for (i in 0 until tradesArr.length()) {
            // no comes from the array position plus one, so a skipped non-object item leaves a gap
            // in the numbering.
            val t = tradesArr.optJSONObject(i) ?: continue
            val pnlNum = t.dbl("pnl")
            // A string exit, such as a status word, is shown verbatim, and numeric exits are
            // formatted. pnlPositive includes zero, so a break-even trade is styled as positive.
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
                    pnlPositive = pnlNum >= 0,
                    duration = t.str("duration", "-"),
                    strategy = shortStrategyLabel(t.str("strategy", "-")),
                    exitReason = t.str("close_reason", ""),
                    pnlValue = pnlNum,
                )
            )
        }
    }
    val equityCurve = buildList {
        val eqc = json.arr("equity_curve")
        for (i in 0 until eqc.length()) {
            val p = eqc.optJSONObject(i) ?: continue
            // Null equity points are skipped rather than plotted as zero.
            if (p.isNull("equity")) continue
            add(p.optDouble("equity").toFloat())
        }
    }
    val strategies = buildList {
        val breakdown = json.arr("strategy_stats")
        for (i in 0 until breakdown.length()) {
            val s = breakdown.optJSONObject(i) ?: continue
            // A missing net counts as 0.0 and so as positive. A missing win_rate or avg_rr shows
            // -, while a missing trade count shows 0.
            val pnl = if (s.isNull("net")) 0.0 else s.optDouble("net")
            val wr = if (s.isNull("win_rate")) "-" else pctText(s.optDouble("win_rate"))
            val pf = pfText(s.opt("profit_factor"))
            val rr = if (s.isNull("avg_rr")) "-" else "%.2f".format(Locale.US, s.optDouble("avg_rr"))
            add(
                StrategyStatRow(
                    strategy = shortStrategyLabel(s.optString("strategy", "Manual")),
                    trades = s.optInt("trades", 0).toString(),
                    net = signedMoney(pnl, cur),
                    winrate = wr,
                    pf = pf,
                    rr = rr,
                    netPositive = pnl >= 0,
                )
            )
        }
    }

    // Equity card label: prefer daily_pnl, then pnl_today.
    val dailyPnl = if (!json.isNull("daily_pnl")) json.optDouble("daily_pnl") else null
    val todayPnl = if (!json.isNull("pnl_today")) json.optDouble("pnl_today") else null
    // pnl_today is used only when daily_pnl is absent or null. With neither, both the label and
    // its negative flag keep their previous values.
    val pnlForLabel = dailyPnl ?: todayPnl
    val equityLabel = pnlForLabel?.let { signedMoney(it, cur) } ?: previous.equityLabel
    val equityNegative = pnlForLabel?.let { it < 0 } ?: previous.equityLabelNegative

    // entryCount always equals the number of parsed trades, not a server total. A recovery factor
    // within 0.001 of its truncated integer prints as that integer, so 3.0004 gives 3, and
    // otherwise prints two decimals, so 2.5 gives 2.50.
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
        strategyStats = strategies,
        trades = trades,
        period = period,
        periodLabel = periodLabel,
        entryCount = trades.size,
    )
}

// Top-level mapper functions that turn JSON payloads (proposals, audit entries, risk settings,
// funds, news, ticker logs and candles) into app models.

fun mapEvalProposals(json: JSONObject, previous: EvaluationState): EvaluationState {
    // Replaces the proposal list wholesale from proposals, skipping items that are not objects. A
    // blank id becomes proposal-N from the array position. Status text is trimmed and lower-cased
    // before matching, so APPLIED matches, and anything unrecognised maps to UNKNOWN.
    val arr = json.arr("proposals")
    val list = buildList {
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            // The evidence ids, count and average impact come from parseEvidenceMeta. The evidence
            // trades themselves come separately from findEvidenceTrades, which searches its own
            // set of keys.
            val (evidenceTradeIds, evidenceN, avgRImpact) = parseEvidenceMeta(p)
            // Canonical lowercase form (defensive normalize).
            val st = when (p.str("status").trim().lowercase(Locale.US)) {
                "pending" -> ProposalStatus.PENDING
                "applied" -> ProposalStatus.APPLIED
                "rejected" -> ProposalStatus.REJECTED
                "reverted" -> ProposalStatus.REVERTED
                else -> ProposalStatus.UNKNOWN
            }
            add(VirgoProposal(
                id = p.str("id").ifBlank { "proposal-$i" },
                lessonId = p.str("lesson_id"),
                title = p.str("title"),
                reason = p.str("reason"),
                paramAgent = p.str("param_agent"),
                paramKey = p.str("param_key"),
                oldValue = rawValueString(p, "old_value"),
                newValue = rawValueString(p, "new_value"),
                expectedRPerTrade = p.dblOrNull("expected_r_per_trade"),
                status = st,
                source = p.str("source"),
                createdAt = p.str("created_at"),
                appliedAt = p.str("applied_at"),
                evidenceTradeIds = evidenceTradeIds,
                evidenceTrades = findEvidenceTrades(p),
                evidenceN = evidenceN,
                avgRImpact = avgRImpact,
                // Per-proposal flag from the server.
                evidenceTruncated = evidenceTruncated(p),
            ))
        }
    }
    // Proposals and their evidence are marked loaded together in the same returned state.
    return previous.copy(
        proposals = list,
        proposalsLoaded = true,
        proposalsAvailable = true,
        proposalsEmptyReason = json.str("empty_reason"),
    )
}

/**
 * Replaces the audit list and marks it loaded and available. The timestamp falls back from ts to
 * time to created_at. Old and new values go through rawValueString, so whole numbers print without
 * decimals.
 */
fun mapEvalAudit(json: JSONObject, previous: EvaluationState): EvaluationState {
    val arr = json.arr("entries")
    val list = buildList {
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            add(EvalAuditEntry(
                ts = e.str("ts").ifBlank { e.str("time").ifBlank { e.str("created_at") } },
                kind = e.str("kind"),
                proposalId = e.str("proposal_id"),
                param = e.str("param"),
                oldValue = rawValueString(e, "old_value"),
                newValue = rawValueString(e, "new_value"),
                reason = e.str("reason"),
                source = e.str("source"),
            ))
        }
    }
    return previous.copy(auditEntries = list, auditLoaded = true, auditAvailable = true)
}

// ── RiskConfig ─────────────────────────────────────────────────────────────

// An empty body keeps the previous settings; otherwise every field is read with its fallback keys.
fun mapRisk(json: JSONObject, previous: RiskConfig): RiskConfig {
    if (json.length() == 0) return previous
    // Each field tries its current key, then a legacy key, then a fixed default, e.g.
    // risk_per_trade, then max_risk_pct, then max_risk_per_trade, then 5.0. Only dailyLoss,
    // dailyTarget and fxRate keep previous values when absent, while the other fields reset to
    // defaults such as 50 trades and 30 for cooldown. Lot size and break guard use a comma as the
    // decimal separator. The break guard then drops trailing zeros and a bare trailing comma, so a
    // whole number loses its decimals.
    return previous.copy(
        riskPerTrade = json.dbl("risk_per_trade", json.dbl("max_risk_pct", json.dbl("max_risk_per_trade", 5.0))).trim(),
        dailyLoss = if (json.has("daily_loss_pct") && !json.isNull("daily_loss_pct")) json.dbl("daily_loss_pct").trim() else previous.dailyLoss,
        dailyTarget = if (json.has("daily_target_pct") && !json.isNull("daily_target_pct")) json.dbl("daily_target_pct").trim() else previous.dailyTarget,
        dailyLossUsd = json.dbl("daily_loss_usd", json.dbl("daily_loss", 0.0)),
        dailyTargetUsd = json.dbl("daily_target_usd", json.dbl("daily_target", 0.0)),
        maxTrades = json.intv("max_trades", json.intv("max_trades_per_day", 50)).toString(),
        cooldownClose = json.intv("cooldown_close", json.intv("cooldown_seconds", 30)).toString(),
        guardReentry = json.dbl("guard_reentry", json.dbl("reentry_guard_min", 1.0)).trim(),
        lotSize = json.dbl("lot_size", json.dbl("lot_xau", 0.01)).format(2).replace('.', ','),
        maxSpread = json.dbl("max_spread", json.dbl("max_spread_xauusd", 1.0)).trim(),
        guardBreak = json.dbl("guard_break", json.dbl("reentry_break_atr", 0.4)).format(2).replace('.', ',').trimEnd('0').trimEnd(','),
        fxRate = json.dbl("fx_rate", previous.fxRate),
        // Preserve the whitelist from prev (not from server — not in server payload)
        newsFilter = previous.newsFilter,
        newsFilterEnabled = previous.newsFilterEnabled,
        // Keep the local account-currency setting.
        limitsInAcctCurrency = previous.limitsInAcctCurrency,
    )
}

// ── Modal Awal ─────────────────────────────────────────────────────────────

fun mapFunds(json: JSONObject, previous: JournalState): JournalState {
    // The account currency is normalized from the payload. It is blank when absent, so each row
    // can fall back further.
    val acct = if (json.has("currency") && !json.isNull("currency")) normalizeCurrencyCode(json.str("currency")) else ""
    val fundsArr = json.optJSONArray("funds")
    // Without a `funds` array the transaction list is cleared.
    if (fundsArr == null) return previous.copy(transactions = emptyList(), fundsNote = json.optString("note", ""))
    val txs = buildList {
        for (i in 0 until fundsArr.length()) {
            val j = fundsArr.optJSONObject(i) ?: continue
            // type falls back to kind and then to deposit, and id falls back to fund-N from the
            // array position.
            val type = j.optString("type").ifBlank { j.optString("kind", "deposit") }
            val id = j.optString("id").ifBlank { "fund-$i" }
            val amount = j.optDouble("amount", 0.0)
            // Row currency chain: the row's own code, then the payload currency, then the
            // journal's previous currency.
            val currency = normalizeCurrencyCode(j.optString("currency", "")).ifBlank { acct }.ifBlank { previous.currency }
            // The display time tries date, time, then timestamp. The timestamp field always holds only
            // `timestamp`.
            val createdAt = j.optString("date").ifBlank { j.optString("time", "") }.ifBlank { j.optString("timestamp", "") }
            add(
                JournalTransaction(
                    id = id,
                    type = type,
                    amount = amount,
                    currency = currency,
                    date = createdAt,
                    note = j.optString("note", ""),
                    timestamp = j.optString("timestamp", ""),
                ),
            )
        }
    }
    // fundsNote is replaced on every call and becomes blank when note is absent.
    return previous.copy(transactions = txs, fundsNote = json.optString("note", ""))
}

// ── News & Ticker ──────────────────────────────────────────────────────────

fun mapNews(json: JSONObject): List<NewsItem> {
    // An absent or null `news` array yields an empty list.
    val arr = json.optJSONArray("news") ?: return emptyList()
    // title falls back to event, and time falls back to date. impact falls back to importance and
    // then to Medium, and its first letter is upper-cased, so high becomes High.
    return buildList {
        for (i in 0 until arr.length()) {
            val n = arr.optJSONObject(i) ?: continue
            add(NewsItem(
                title = n.str("title").ifBlank { n.str("event") },
                time = n.str("time").ifBlank { n.str("date") },
                impact = n.str("impact").ifBlank { n.str("importance", "Medium") }.replaceFirstChar { it.uppercase() },
            ))
        }
    }
}

/**
 * Reads filter_berita only, and an absent key means false.
 */
fun newsFilterEnabled(json: JSONObject): Boolean {
    return json.optBoolean("filter_berita", false)
}

// Parses `news_monitored`; null when the key is absent, null or not an array.
fun mapNewsMonitored(json: JSONObject): List<NewsItem>? {
    if (!json.has("news_monitored") || json.isNull("news_monitored")) return null
    val arr = json.optJSONArray("news_monitored") ?: return null
    return buildList {
        for (i in 0 until arr.length()) {
            // Plain string items become titles with a blank time and Medium impact, and blank
            // strings are skipped. Object items follow the same fallbacks as mapNews.
            val n = arr.optJSONObject(i)
            if (n == null) {
                val s = arr.optString(i, "")
                if (s.isNotBlank()) add(NewsItem(title = s, time = "", impact = "Medium"))
            } else {
                add(NewsItem(
                    title = n.str("title").ifBlank { n.str("event") },
                    time = n.str("time").ifBlank { n.str("date") },
                    impact = n.str("impact").ifBlank { n.str("importance", "Medium") }.replaceFirstChar { it.uppercase() },
                ))
            }
        }
    }
}

/**
 * Reads entries through tickerLogEntry, so each row's dollar amounts are converted, its text may
 * be rewritten against operative, and the row is dropped when blank. An absent entries array gives
 * an empty list.
 */
fun mapTickerV1(json: JSONObject, currency: String = "", operative: OperativeDecision? = null): List<LogEntry> {
    val arr = json.optJSONArray("entries") ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            val entry = tickerLogEntry(e, currency, operative)
            if (entry != null) add(entry)
        }
    }
}

// Rows with blank text, or whose operative line comes out blank, are dropped.
private fun tickerLogEntry(o: JSONObject, currency: String, operative: OperativeDecision?): LogEntry? {
    // Dollar amounts are converted before operativeTickerLine sees the text, so its pattern checks
    // run on the converted line.
    val raw = o.optString("text", "").trim()
    if (raw.isBlank()) return null
    val kind = o.optString("kind", "")
    val money = normalizeTickerMoney(raw, currency)
    // ts is passed on only when positive. null lets operativeTickerLine skip its same-bar check
    // and treat the line as current.
    val ts = if (o.has("ts") && !o.isNull("ts")) o.optLong("ts", 0L).takeIf { it > 0L } else null
    val text = operativeTickerLine(kind, money, ts, operative)
    if (text.isBlank()) return null
    // The time, id, kind and the remaining fields come straight from the row. Only the text is
    // rewritten.
    return LogEntry(
        o.optString("time", ""),
        text,
        o.optString("id", ""),
        o.optString("kind", ""),
        o.optString("detail", ""),
        o.optString("code", ""),
    )
}

/**
 * Returns entries, transactions and processes in that order, each parsed by the same row rules. A
 * missing array empties only its own slot.
 */
fun mapTickerLog(
    json: JSONObject,
    currency: String = "",
    operative: OperativeDecision? = null,
): Triple<List<LogEntry>, List<LogEntry>, List<LogEntry>> {
    fun parse(key: String): List<LogEntry> {
        val arr = json.optJSONArray(key) ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                val entry = tickerLogEntry(e, currency, operative)
                if (entry != null) add(entry)
            }
        }
    }
    return Triple(mapTickerV1(json, currency, operative), parse("transactions"), parse("processes"))
}

// ── Candles / Chart Markers ────────────────────────────────────────────────

fun mapCandles(json: JSONObject?): List<Candle> {
    // A null payload or a missing candles key gives an empty list. Non-object items are skipped,
    // absent prices read as 0.0 and time reads as 0.
    val source = json ?: return emptyList()
    val arr = source.arr("candles") ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            add(Candle(
                time = c.optLong("time", 0L),
                open = c.dbl("open"),
                high = c.dbl("high"),
                low = c.dbl("low"),
                close = c.dbl("close"),
            ))
        }
    }
}

/**
 * Markers with absent fields keep defaults: time 0, a blank side, entry 0.0, and position and deal
 * ids null when absent or null.
 */
fun mapChartMarkers(json: JSONObject?): List<ChartMarker> {
    val source = json ?: return emptyList()
    val arr = source.arr("markers") ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            add(ChartMarker(
                time = m.optLong("time", 0L),
                side = m.str("side", ""),
                entry = m.dbl("entry"),
                positionId = if (m.isNull("position_id")) null else m.optLong("position_id"),
                dealId = if (m.isNull("deal_id")) null else m.optLong("deal_id"),
            ))
        }
    }
}

/**
 * A null payload gives null. Otherwise every field reads with a default: status unknown, strategy
 * and strategy label Manual, and numeric fields null when absent. Text fields go through
 * optNullableString, so a literal null reads as its fallback.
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
    // A null payload yields an all-default bag. A missing series or latest object yields empty
    // series and null latest values rather than failing.
    if (json == null) return ChartIndicators()
    val s = json.obj("series")
    val l = json.obj("latest")
    // Series items that are not objects are skipped, and a point without a value reads 0.0 and is
    // still plotted.
    fun series(key: String): List<ChartPoint> {
        val arr = s?.arr(key) ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { p ->
                ChartPoint(time = p.optLong("time", 0L), value = p.dbl("value"))
            }
        }
    }
    // Route-specific optDouble: null when key is absent or NaN/invalid.
    fun lNum(key: String): Double? {
        val v = l?.optDouble(key) ?: return null
        return if (v.isNaN()) null else v
    }
    // Breakout and swing timestamps and lookback default to 0 rather than null. allowedSides keeps
    // every position of the array, so a non-string item still shows up as an entry.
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
        latestEmaFast    = lNum("ema_fast"),
        latestEmaSlow    = lNum("ema_slow"),
        latestEmaMid     = lNum("ema_mid"),
        latestEmaFastHtf = lNum("ema_fast_htf"),
        latestEmaSlowHtf = lNum("ema_slow_htf"),
        latestRsi        = lNum("rsi"),
        latestVwap       = lNum("vwap"),
        breakoutHigh     = lNum("breakout_high"),
        breakoutLow      = lNum("breakout_low"),
        breakoutHighTs   = l?.optLong("breakout_high_ts", 0L) ?: 0L,
        breakoutLowTs    = l?.optLong("breakout_low_ts",  0L) ?: 0L,
        swingHigh        = lNum("swing_high"),
        swingLow         = lNum("swing_low"),
        swingHighTs      = l?.optLong("swing_high_ts", 0L) ?: 0L,
        swingLowTs       = l?.optLong("swing_low_ts",  0L) ?: 0L,
        buyTrigger       = lNum("buy_trigger"),
        sellTrigger      = lNum("sell_trigger"),
        allowedSides     = l?.arr("allowed_sides")?.let {
            (0 until it.length()).map { i -> it.optString(i, "") }
        } ?: emptyList(),
        lookback         = l?.optInt("lookback", 0) ?: 0,
        tpR              = lNum("tp_r_mult"),
    )
}

/**
 * Returns null when the payload or its agent_overlay object is missing. Each missing section is
 * replaced by an empty object, so every field takes its default instead of failing, e.g. EMA
 * periods 20 and 50, timeframe M5, lookback 20, min score 60 and min gap 10.
 */
fun mapAgentOverlay(json: JSONObject?): AgentOverlay? {
    val overlay = json?.obj("agent_overlay") ?: return null
    val regime = overlay.obj("regime") ?: JSONObject()
    val technical = overlay.obj("technical") ?: JSONObject()
    val news = overlay.obj("news") ?: JSONObject()
    val volatility = overlay.obj("volatility") ?: JSONObject()
    val probability = overlay.obj("probability") ?: JSONObject()
    val supervisor = overlay.obj("supervisor") ?: JSONObject()
    val executor = overlay.obj("executor") ?: JSONObject()
    val evaluator = overlay.obj("evaluator") ?: JSONObject()
    // A plan exists only when planned holds an object for that side. Inside it, a missing entry,
    // sl or tp reads as 0.0.
    fun plan(raw: JSONObject?): ExecutorPlan? = raw?.let { ExecutorPlan(it.dbl("entry"), it.dbl("sl"), it.dbl("tp")) }

    // Order-block zones keep only object items, in payload order. A zone without direction gets a
    // blank direction and is treated as inactive.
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
                // A blank strategy_label falls back to the short label of the raw strategy id.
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
                    // detail and last_trade are optional, and an absent object leaves that field
                    // null. A last trade's order id is null when absent or null.
                    val lastTrade = strat.obj("last_trade")
                    // label falls back to shortStrategyLabel of id, and short falls back to the
                    // waiting text. enabled defaults to true, unlike most flags here.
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
                            val params = d.arr("params").let { parr ->
                                (0 until parr.length()).mapNotNull { parr.optJSONObject(it) }.map { p ->
                                    StrategyParam(name = p.str("name", ""), value = p.str("value", ""))
                                }
                            }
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
                    // Analysts become role, verdict and direction entries. Confidence later
                    // becomes text with a percent sign, 72 giving 72%, or null when absent or
                    // null.
                    ProbabilityAnalyst(role = it.str("role", ""), verdict = it.str("verdict", ""), direction = it.str("direction", ""))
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
                    // The gate name comes from "role", and detail holds the "detail" text.
                    SupervisorGate(role = it.str("role", ""), ok = it.optBoolean("ok", false), detail = it.str("detail", ""))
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
            plannedBuy = plan(executor.obj("planned")?.obj("BUY")),
            plannedSell = plan(executor.obj("planned")?.obj("SELL")),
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

fun mapLogEntries(json: JSONObject): List<LogEntry> {
    // An absent logs array gives an empty list. Non-string items coerce through optString, and
    // lines that are blank after cleaning are dropped.
    val logs = json.optJSONArray("logs") ?: return emptyList()
    return (0 until logs.length()).mapNotNull { index ->
        val raw = logs.optString(index, "")
        // Strip HTML tags and collapse whitespace before parsing "[HH:mm] message".
        val clean = raw.replace(Regex("<[^>]+>"), "").replace(Regex("\\s+"), " ").trim()
        if (clean.isBlank()) return@mapNotNull null
        // A line such as [09:15] Hit TP splits into time 09:15 and text Hit TP. Text without the
        // leading bracket keeps a blank time and the whole cleaned line.
        val match = Regex("^\\[(\\d{2}:\\d{2})]\\s*(.*)$").find(clean)
        if (match != null) LogEntry(time = match.groupValues[1], text = match.groupValues[2]) else LogEntry("", clean)
    }
}

// Mapping id agen -> nama pendek.
private val AGENT_SHORT_NAMES: Map<String, String> = mapOf(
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

/**
 * The null check comes first, so a JSON null yields the fallback instead of being coerced to text.
 */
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

/**
 * Blank, missing, null or literal null text all collapse to null, so callers can use Kotlin null
 * checks.
 */
fun JSONObject.optNullableStringOrNull(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val s = optString(key, "").trim()
    return if (s.isEmpty() || s.equals("null", ignoreCase = true)) null else s
}

/**
 * Numbers convert directly. Strings accept a comma as decimal mark, so 1,5 reads 1.5, but 1,234.5
 * becomes 1.234.5, fails to parse and yields the fallback. Booleans and nested values also give
 * the fallback.
 */
private fun JSONObject.dbl(key: String, fallback: Double = 0.0): Double = when {
    !has(key) || isNull(key) -> fallback
    else -> when (val v = opt(key)) {
        is Number -> v.toDouble()
        is String -> v.replace(",", ".").toDoubleOrNull() ?: fallback
        else -> fallback
    }
}

/**
 * Unlike dbl, this relies on org.json optDouble, so a comma string such as 1,5 yields NaN and
 * therefore null.
 */
private fun JSONObject.dblOrNull(key: String): Double? =
    if (!has(key) || isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

/**
 * optInt truncates decimals, so 2.9 gives 2, and only an absent or null key uses the fallback
 * directly.
 */
private fun JSONObject.intv(key: String, fallback: Int = 0): Int =
    if (!has(key) || isNull(key)) fallback else optInt(key, fallback)

private fun JSONObject.obj(key: String): JSONObject? =
    if (!has(key) || isNull(key)) null else optJSONObject(key)

/**
 * Never returns null: a missing, null or non-array value gives a fresh empty array, so loops over
 * it simply run zero times.
 */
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
    // Strings and other values come back as their own text, so 1.50 sent as a string stays 1.50.
    return raw.toString()
}

/**
 * Whole numbers print as long text, 12345.0 as 12345, without the 1e15 limit that rawValueString
 * applies. Other values use toString, and entries that are blank after trimming are dropped.
 */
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

/**
 * Items that are not objects or have no id are skipped. The id starts from trade_id and ends its
 * fallback chain at position_id, and result falls back to outcome.
 */
private fun parseEvidenceTrades(arr: JSONArray): List<EvidenceTrade> =
    (0 until arr.length()).mapNotNull {
        val o = arr.optJSONObject(it) ?: return@mapNotNull null
        val id = o.str("trade_id").ifBlank { o.str("") }.ifBlank { o.str("position_id") }
        if (id.isBlank()) return@mapNotNull null
        EvidenceTrade(
            tradeId = id,
            side = o.str("side"),
            result = o.str("result").ifBlank { o.str("outcome") },
            pnl = if (!o.has("") || o.isNull("")) null else o.dbl(""),
            r = if (!o.has("") || o.isNull("")) (if (!o.has("actual_r") || o.isNull("actual_r")) null else o.dbl("actual_r")) else o.dbl("")
        )
    }

// evidence_trades bisa berada di top-level, di dalam objek "evidence", atau di field trades.
private fun findEvidenceTrades(o: JSONObject): List<EvidenceTrade> = when {
    // The first present source wins even when its array is empty: a top-level evidence_trades of
    // length zero stops the search.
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
            // Example trades without a trade_id are skipped, and a numeric id prints without
            // decimals.
            val id = rawValueString(t, "trade_id").ifBlank { return@mapNotNull null }
            ExampleTrade(
                tradeId = id,
                date = t.str("date"),
                closeTime = t.str("close_time"),
                strategy = t.str("strategy"),
                r = t.dblOrNull("")
            )
        }
    }

/**
 * Only the flag inside the evidence object counts. A top-level evidence_truncated is ignored.
 */
private fun evidenceTruncated(o: JSONObject): Boolean =
    o.obj("evidence")?.optBoolean("evidence_truncated", false) ?: false

/**
 * With an evidence object, the ids come from evidence.trade_ids and the average from avg_r_impact.
 * Without one, top-level trade_ids supply both the ids and their count, and the average is null.
 */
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

/**
 * Values within 0.0001 of their truncated integer print as that integer with a percent sign, so
 * 55.00001 gives 55%.
 */
private fun pctText(value: Double): String {
    val rounded = value.toInt()
    val label = if (abs(value - rounded) < 0.0001) "$rounded" else String.format(Locale.US, "", value)
    return "$label%"
}

/**
 * A zero or negative factor prints 0. Strings pass through, a blank one shows as -, and absent or
 * other types also show -.
 */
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

/**
 * Counts Monday as 0 through Sunday as 6 in a fixed GMT+02:00 zone. Calendar numbers Sunday 1 and
 * Saturday 7, so Monday 2 maps to 0, Sunday 1 to 6 and Saturday 7 to 5.
 */
private fun brokerDayIndex(): Int =
    (Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00")).get(Calendar.DAY_OF_WEEK) + 5) % 7

private fun wibNow(): String {
    val fmt = SimpleDateFormat("", Locale.US)
    // The device's current instant is rendered in the Asia/Jakarta zone, regardless of the device
    // zone.
    fmt.timeZone = TimeZone.getTimeZone("Asia/Jakarta")
    return fmt.format(Date())
}

/**
 * Fills one evaluation tab from rows, with the tab chosen by the tab argument: day, hour, session
 * or tsaudit. Each known tab updates period, label and currency together. An unknown tab changes
 * only period and label and keeps the previous currency.
 */
fun mapEvaluationV1(tab: String, json: JSONObject, previous: EvaluationState, period: String, periodLabel: String, currency: String): EvaluationState {
    val rows = json.arr("rows")
    val evalCurrency = if (json.has("currency") && !json.isNull("currency")) normalizeCurrencyCode(json.str("currency")) else normalizeCurrencyCode(currency)
    // A placeholder row with zero trades, 0% and zero money, used for hours the response lacks.
    fun emptyGroup(label: String) = EvalGroupRow(label, "0", "0%", signedMoney(0.0, evalCurrency), "0m", signedMoney(0.0, evalCurrency))
    return when (tab) {
        "day" -> previous.copy(byDay = buildList {
            for (i in 0 until rows.length()) {
                val row = rows.optJSONObject(i) ?: continue
                // The label falls back from date to day to label and then to -. A missing
                // duration, max loss or average R shows - instead of a zero.
                add(EvalGroupRow(row.str("date").ifBlank { row.str("day").ifBlank { row.str("label", "-") } }, row.intv("trades").toString(), pctText(row.dbl("win_rate")), signedMoney(row.dbl("pnl"), evalCurrency), if (row.has("duration_min") && !row.isNull("duration_min")) row.dbl("duration_min").formatDurationMin() else "-", if (row.has("max_loss") && !row.isNull("max_loss")) signedMoney(row.dbl("max_loss"), evalCurrency) else "-", if (row.has("avg_r") && !row.isNull("avg_r")) row.dbl("avg_r").formatR() else "-"))
            }
        }, period = period, periodLabel = periodLabel, currency = evalCurrency)
        "hour" -> {
            // One row per hour of the day; hours absent from the response get an empty group.
            val hourRows = (0..23).map { hour ->
                val label = String.format(Locale.US, "%02d:00", hour)
                // For each of the 24 labels from 00:00 to 23:00, the first row whose hour text
                // matches exactly is used. A row sent as 9:00 would never match 09:00 and that
                // hour would show the placeholder.
                var group: EvalGroupRow? = null
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONObject(i)
                    if (row == null || row.str("hour") != label) continue
                    // Unlike the day and session tabs, a missing duration or max loss here reads
                    // as 0 and is formatted rather than shown as -.
                    group = EvalGroupRow(label, row.intv("trades").toString(), pctText(row.dbl("win_rate")), signedMoney(row.dbl("pnl"), evalCurrency), row.dbl("duration_min").formatDurationMin(), signedMoney(row.dbl("max_loss"), evalCurrency), if (row.has("avg_r") && !row.isNull("avg_r")) row.dbl("avg_r").formatR() else "-")
                    break
                }
                group ?: emptyGroup(label)
            }
            previous.copy(byHour = hourRows, period = period, periodLabel = periodLabel, currency = evalCurrency)
        }
        "session" -> {
            // Known session names get their hour ranges appended, so London becomes London
            // (12-17). Other names are shown as sent.
            val labels = mapOf("Asia" to "Asia (07-12)", "London" to "London (12-17)", "New York" to "New York (17-22)", "Overlap" to "Overlap")
            previous.copy(bySession = buildList {
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONObject(i) ?: continue
                    val session = row.str("session")
                    add(EvalGroupRow(labels[session] ?: row.str("session", "-"), row.intv("trades").toString(), pctText(row.dbl("win_rate")), signedMoney(row.dbl("pnl"), evalCurrency), if (row.has("duration_min") && !row.isNull("duration_min")) row.dbl("duration_min").formatDurationMin() else "-", if (row.has("max_loss") && !row.isNull("max_loss")) signedMoney(row.dbl("max_loss"), evalCurrency) else "-", if (row.has("avg_r") && !row.isNull("avg_r")) row.dbl("avg_r").formatR() else "-"))
                }
            }, period = period, periodLabel = periodLabel, currency = evalCurrency)
        }
        "tsaudit" -> {
            val verdicts = buildList {
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONObject(i) ?: continue
                    // The trade id falls back to id, and the exit fields accept camelCase
                    // spellings. The R values stay null when absent.
                    add(
                        TsVerdictRow(
                            positionId = row.str("position_id"),
                            tradeId = row.str("trade_id").ifBlank { row.str("id") },
                            side = row.str("side"),
                            exitTime = row.str("exit_time").ifBlank { row.str("exitTime") },
                            exitReason = row.str("exit_reason").ifBlank { row.str("exitReason") },
                            actualR = row.dblOrNull("actual_r"),
                            counterfactualR = row.dblOrNull("counterfactual_r"),
                            rLostOrSaved = row.dblOrNull("r_lost_or_saved"),
                            verdict = row.str("verdict"),
                            detail = row.str("detail"),
                        )
                    )
                }
            }
            // totalTrades becomes the number of verdict rows, not a server total. Each row counts
            // in at most one of the TEPAT, MERUGIKAN and TIDAK_CUKUP buckets.
            previous.copy(totalTs = verdicts.size, tsVerdictRows = verdicts, tsTepat = verdicts.count { tsVerdictOf(it.verdict) == TsVerdict.TEPAT }, tsMerugikan = verdicts.count { tsVerdictOf(it.verdict) == TsVerdict.MERUGIKAN }, tsTidakCukup = verdicts.count { tsVerdictOf(it.verdict) == TsVerdict.TIDAK_CUKUP }, period = period, periodLabel = periodLabel, currency = evalCurrency)
        }
        else -> previous.copy(period = period, periodLabel = periodLabel)
    }
}

/**
 * Returns null without a near_miss object, which makes mapEvalLessons keep the previous summary.
 * The threshold defaults to 80 and counts default to 0. ts_best and each trade's ts block are
 * optional and give blank or null fields.
 */
private fun parseNearMiss(raw: JSONObject): NearMissSummary? {
    val nearMiss = raw.obj("near_miss") ?: return null
    val tsBest = nearMiss.obj("ts_best")
    return NearMissSummary(
        thresholdPct = nearMiss.dbl("threshold_pct", 80.0),
        tradesTotal = nearMiss.intv("trades_total", 0),
        tradesMeasured = nearMiss.intv("trades_measured", 0),
        tradesUnmeasured = nearMiss.intv("trades_unmeasured", 0),
        nearCount = nearMiss.intv("near_count", 0),
        nearPnl = nearMiss.dbl("near_pnl", 0.0),
        tsCurrentSavedUsd = nearMiss.dbl("ts_current_saved_usd", 0.0),
        tsCurrentNSim = nearMiss.intv("ts_current_n_sim", 0),
        tsBestParamKey = tsBest?.str("param_key").orEmpty(),
        tsBestNewValue = if (tsBest != null) rawValueString(tsBest, "new_value") else "",
        tsBestSavedUsd = tsBest?.dblOrNull("saved_usd"),
        tsBestExpectedR = tsBest?.dblOrNull("expected_r_per_trade"),
        summaryText = nearMiss.str("summary_text"),
        noSuggestionReason = nearMiss.str("no_suggestion_reason"),
        trades = buildList {
            val tradeArray = nearMiss.arr("trades")
            for (i in 0 until tradeArray.length()) {
                val trade = tradeArray.optJSONObject(i) ?: continue
                val ts = trade.obj("ts")
                add(
                    NearMissTrade(
                        tradeId = rawValueString(trade, "trade_id"),
                        side = trade.str("side"),
                        date = trade.str("date"),
                        mfeTpPct = trade.dblOrNull("mfe_tp_pct"),
                        maeSlPct = trade.dblOrNull("mae_sl_pct"),
                        pnl = trade.dblOrNull("pnl"),
                        exitReason = trade.str("exit_reason"),
                        tsExitPrice = ts?.dblOrNull("exit_price"),
                        tsExitReason = ts?.str("exit_reason").orEmpty(),
                        tsPnl = ts?.dblOrNull("pnl"),
                        tsR = ts?.dblOrNull("r"),
                    )
                )
            }
        },
    )
}

fun mapEvalLessons(json: JSONObject, previous: EvaluationState): EvaluationState {
    // The currency is normalized from the payload when present, and otherwise the previous
    // evaluation currency stays.
    val rowCurrency = if (json.has("currency") && !json.isNull("currency")) normalizeCurrencyCode(json.str("currency")) else previous.currency
    // Without an llm_review object, both review lists come out empty, llmReviewLoaded is false
    // and the pending count keeps its previous value.
    val review = json.obj("llm_review")
    // Each lesson gets the payload-wide trades_analyzed value, not a count of its own. A blank
    // lesson id becomes lesson-N from the array position. Suggestion is null when the lesson has
    // no suggestion object.
    return previous.copy(
        lessons = buildList {
            val lessonArray = json.arr("lessons")
            for (index in 0 until lessonArray.length()) {
                val lesson = lessonArray.optJSONObject(index) ?: continue
                val (evidenceTradeIds, evidenceN, avgRImpact) = parseEvidenceMeta(lesson)
                add(
                    VirgoLesson(
                        id = lesson.str("id").ifBlank { "lesson-$index" },
                        title = lesson.str("title"),
                        detail = lesson.str("detail"),
                        reason = lesson.str("reason"),
                        evidenceTradeIds = evidenceTradeIds,
                        evidenceTrades = findEvidenceTrades(lesson),
                        evidenceN = evidenceN,
                        avgRImpact = avgRImpact,
                        medianRImpact = lesson.dblOrNull("median_r_impact"),
                        exampleTrades = parseExampleTrades(lesson),
                        tradesAnalyzed = json.intv("trades_analyzed", 0),
                        suggestion = lesson.obj("suggestion")?.let { suggestion ->
                            VirgoSuggestion(
                                paramAgent = suggestion.str("param_agent"),
                                paramKey = suggestion.str("param_key"),
                                oldValue = rawValueString(suggestion, "old_value"),
                                newValue = rawValueString(suggestion, "new_value"),
                                expectedRPerTrade = suggestion.dblOrNull("expected_r_per_trade"),
                            )
                        },
                        noSuggestionReason = lesson.str("no_suggestion_reason"),
                        evidenceTruncated = evidenceTruncated(lesson),
                        severity = lesson.str("severity"),
                        createdAt = lesson.str("created_at"),
                    )
                )
            }
        },
        lessonsLoaded = true,
        lessonsAvailable = true,
        currency = rowCurrency,
        tradesAnalyzed = json.intv("trades_analyzed", previous.tradesAnalyzed),
        nearMiss = parseNearMiss(json) ?: previous.nearMiss,
        llmReviews = buildList {
            val latest = review?.arr("latest")
            if (latest != null) {
                for (i in 0 until latest.length()) {
                    val item = latest.optJSONObject(i) ?: continue
                    add(
                        LlmReviewItem(
                            tradeId = rawValueString(item, "trade_id"),
                            mistake = item.str("mistake"),
                            cause = item.str("cause"),
                            change = item.str("change"),
                            date = item.str("date"),
                            strategy = item.str("strategy"),
                        )
                    )
                }
            }
        },
        llmReviewRules = buildList {
            val activeRules = review?.arr("active_rules")
            if (activeRules != null) {
                for (i in 0 until activeRules.length()) {
                    val item = activeRules.optJSONObject(i) ?: continue
                    // Rule fields are passed in order: change text, trade id, mistake, then
                    // repeats defaulting to 0.
                    add(LlmReviewRule(item.str("change"), rawValueString(item, "trade_id"), item.str("mistake"), item.intv("repeats", 0)))
                }
            }
        },
        llmReviewPending = if (review != null) review.intv("pending", 0) else previous.llmReviewPending,
        llmReviewLoaded = review != null,
    )
}

/** Prefer the latest "Hit" line (e.g. "Hit TP"), else fall back to the most recent line. */
fun mapLogs(json: JSONObject): Pair<String, String> { // returns (time, text)
    val entries = mapLogEntries(json)
    // The search ignores case, so hit sl also counts, and the last matching line wins. Without
    // logs both strings come back empty.
    val line = entries.lastOrNull { it.text.contains("Hit", ignoreCase = true) }
        ?: entries.lastOrNull()
        ?: LogEntry("", "")
    return line.time to line.text
}

/**
 * The lookup uses the trimmed id. Unknown ids are shown as given, and blank ones as -.
 */
private fun shortAgentName(agent: String): String {
    val raw = agent.trim()
    return AGENT_SHORT_NAMES[raw] ?: raw.ifBlank { "-" }
}

/**
 * Known ids map to fixed labels, e.g. orderblock gives OB and mean_reversion or meanrev gives
 * Meanrev. Any other text is trimmed with its first letter upper-cased, so trend_follow gives
 * Trend_follow.
 */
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
 * Zero and NaN both read as missing: 0.0 prints -, while 2345.678 prints 2345.68.
 */
private fun fmtPx(v: Double): String =
    if (v.isNaN() || v == 0.0) "-" else String.format(Locale.US, "%.2f", v)

/** Convert signed $ amounts in text (e.g. "+$1482.23") to the broker currency. */
fun normalizeTickerMoney(text: String, currency: String): String {
    // Only amounts with an explicit sign before the dollar are replaced: +$1,482.23 is read as
    // +1482.23 and passed to signedMoney with the broker code. Unsigned $ amounts stay. A blank
    // currency code, or text without $, returns unchanged.
    val brokerCode = normalizeCurrencyCode(currency)
    if (brokerCode.isBlank() || !text.contains("$")) return text
    return Regex("""([+-])\$([0-9][0-9,]*(?:\.[0-9]+)?)""").replace(text) { m ->
        val signed = (if (m.groupValues[1] == "+") "+" else "-") +
            m.groupValues[2].replace(",", "")
        // A matched amount that still fails to parse is left exactly as written.
        val usd = signed.toDoubleOrNull() ?: return@replace m.value
        signedMoney(usd, brokerCode)
    }
}

/**
 * Rewrites the leading Buy or Sell price and the optional SL/TP part of an open line with the live
 * position's prices. This happens only when the side word matches live.side, ignoring case. Buy
 * 2345.10 with a live entry of 2345.30 becomes Buy 2345.30 followed by SL and TP parts, a zero
 * level prints -, and text after the match is kept.
 */
fun refreshTickerOpenLine(text: String, live: TickerLivePosition?): String {
    if (live == null) return text
    val re = Regex("""^(Buy|Sell)\s+[\d,]+\.[0-9]{2}(\s+SL:\s+[\d,]+\.[0-9]{2}\s+TP:\s+[\d,]+\.[0-9]{2})?""")
    val m = re.find(text) ?: return text
    if (!m.groupValues[1].equals(live.side, ignoreCase = true)) return text
    val rest = "${m.groupValues[1]} ${fmtPx(live.entry)} SL: ${fmtPx(live.sl)} TP: ${fmtPx(live.tp)}"
    return re.replaceFirst(text, rest)
}

/**
 * Position ids decide when both are present. Otherwise the event side must equal live.side and the
 * entry must lie within 0.01 of the live entry, so 2345.10 matches 2345.105 but not 2345.12. A
 * missing entry never matches.
 */
fun matchTickerLivePosition(e: JSONObject, live: TickerLivePosition): Boolean {
    val pidRaw = rawValueString(e, "position_id")
    if (pidRaw.isNotBlank() && live.positionId != null) return pidRaw == live.positionId
    val side = e.optString("side", "").uppercase(Locale.US)
    if (side.isBlank() || !side.equals(live.side, ignoreCase = true)) return false
    val entry = e.optDouble("entry", Double.NaN)
    return !entry.isNaN() && abs(entry - live.entry) < 0.01
}

/**
 * Reads the wall time as yyyy-MM-dd HH:mm:ss in Asia/Jakarta and prints only HH:mm:ss in the zone
 * that brokerZone builds from the offset. Blank or unparsable input gives --:--:--.
 */
fun wibWallToBrokerClock(wall: String, offsetMin: Int): String {
    if (wall.isBlank()) return "--:--:--"
    return try {
        val wib = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Jakarta")
        }
        val tsMs = wib.parse(wall)?.time ?: return "--:--:--"
        SimpleDateFormat("HH:mm:ss", Locale.US).apply {
            timeZone = brokerZone(offsetMin)
        }.format(Date(tsMs))
    } catch (_: Exception) {
        "--:--:--"
    }
}

/**
 * Gives a label only for the Supervisor and Eksekutor roles, matched after trimming and ignoring
 * case. A block wins with Tahan or Siaga, then any non-blank explicit label, then the action: BUY
 * gives ACC Buy or Eksekusi Buy, and anything else gives Diam or Siaga. A null operative or any
 * other role gives null.
 */
fun operativeLabelText(role: String, operative: OperativeDecision?): String? {
    operative ?: return null
    val r = role.trim()
    val supervisor = r.equals("Supervisor", ignoreCase = true)
    val executor = r.equals("Eksekutor", ignoreCase = true)
    if (!supervisor && !executor) return null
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

/**
 * Instant.parse needs an ISO-8601 instant in UTC form, such as one ending in Z. Anything else,
 * including blank text, gives null.
 */
fun isoEpochSeconds(iso: String): Long? {
    if (iso.isBlank()) return null
    return try {
        Instant.parse(iso.trim()).epochSecond
    } catch (_: Exception) {
        null
    }
}

/**
 * Compares 300-second buckets by integer division: 1000 and 1199 share bucket 3, while 1200 falls
 * in bucket 4. An unparsable bar timestamp never matches.
 */
fun sameBar(tsSec: Long, barTs: String): Boolean {
    val barEpoch = isoEpochSeconds(barTs) ?: return false
    val bar = 300L
    return (tsSec / bar) == (barEpoch / bar)
}

/**
 * Collapses whitespace, then truncates longer text to maxLen with an ellipsis. With the default
 * 120, a last space at 100 cuts there. A last space at 40 is not past half the limit, so the text
 * is cut hard at 120.
 */
fun rejectionSummary(reason: String, maxLen: Int = 120): String {
    var r = reason.trim().replace(Regex("""\s+"""), " ")
    if (r.isBlank()) return ""
    if (r.length > maxLen) {
        val cut = r.take(maxLen)
        val sp = cut.lastIndexOf(' ')
        r = (if (sp > maxLen / 2) cut.take(sp) else cut) + "…"
    }
    return r
}

/**
 * A block yields Tahan plus its reason. A Tolak supervisor label yields an LLM rejection line with
 * the summarized reason, e.g. LLM: BUY — Tolak: followed by the reason. An llm source yields LLM:
 * SELL — ACC Sell, and any other source yields Keputusan: followed by the label.
 */
fun operativeDecisionLine(op: OperativeDecision): String {
    op.blockedBy?.let { b ->
        val reason = b.reason.trim()
        return if (reason.isBlank()) "Tahan" else "Tahan — $reason"
    }
    val role = operativeLabelText("Supervisor", op) ?: return ""
    // Tolak can only arrive here as an explicit supervisorLabel, because operativeLabelText never
    // derives it from the action.
    if (role == "Tolak") {
        val why = rejectionSummary(op.rejectionReason)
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

/**
 * Returns the text unchanged when there is no operative, and for kinds that report executions,
 * closes, blocks, power or the LLM guard. Only llm lines and the Supervisor ACC and Eksekutor
 * ready lines can be rewritten to match the current operative decision.
 */
fun operativeTickerLine(kind: String, text: String, tsSec: Long?, operative: OperativeDecision?): String {
    operative ?: return text
    val k = kind.trim().lowercase(Locale.US)
    when (k) {
        "failed", "open", "amend", "block", "close" -> return text
        "power", "llm-guard" -> return text
    }
    val trimmed = text.trim()
    if (k == "llm") {
        // An llm line must start with LLM: and one of the listed actions. Otherwise it is kept.
        // The line is replaced by operativeDecisionLine only when that action differs from the
        // operative action or the supervisor label is Tolak.
        val llmAct = Regex("""^LLM:\s*(BUY|SELL|NEUTRAL|HOLD|CLOSE)\b""", RegexOption.IGNORE_CASE)
            .find(trimmed)?.groupValues?.get(1)?.uppercase(Locale.US) ?: return text
        val opAct = operative.action.trim().uppercase(Locale.US)
        val rejected = operativeLabelText("Supervisor", operative) == "Tolak"
        val disagree = llmAct != opAct || rejected
        if (!disagree) return text
        // A line without a timestamp is always replaced once it disagrees. One from a different
        // 5-minute bar is left as it was.
        if (tsSec != null && !sameBar(tsSec, operative.barTs)) return text
        return operativeDecisionLine(operative)
    }
    val supInfo = Regex("""^(Supervisor\s*:\s*)ACC\s+(BUY|SELL)\b(.*)$""", RegexOption.IGNORE_CASE)
        .find(trimmed)
    if (supInfo != null) {
        val signalSide = supInfo.groupValues[2].uppercase(Locale.US)
        // The line is kept when nothing blocks and the operative action equals the signalled side,
        // even if an explicit supervisor label says Tolak.
        if (operative.blockedBy == null && operative.action.trim().uppercase(Locale.US) == signalSide) {
            return text
        }
        val label = operativeLabelText("Supervisor", operative) ?: return text
        val reason = operative.blockedBy?.reason?.trim().orEmpty()
        val suffix = when {
            reason.isNotBlank() -> " — $reason"
            label == "Tolak" -> rejectionSummary(operative.rejectionReason).let { w ->
                if (w.isBlank()) "" else " — $w"
            }
            else -> ""
        }
        // With operative action SELL and no block, Supervisor: ACC BUY skor 70 becomes Supervisor:
        // ACC Sell — Sensor rule: ACC BUY skor 70. A block puts its reason after the label.
        return "${supInfo.groupValues[1]}$label$suffix — Sensor rule: ACC $signalSide${supInfo.groupValues[3]}"
    }
    val exInfo = Regex("""^(Eksekutor\s*:\s*)Siap mengeksekusi\s+(BUY|SELL)\b(.*)$""", RegexOption.IGNORE_CASE)
        .find(trimmed)
    if (exInfo != null) {
        val signalSide = exInfo.groupValues[2].uppercase(Locale.US)
        if (operative.blockedBy == null && operative.action.trim().uppercase(Locale.US) == signalSide) {
            return text
        }
        val label = operativeLabelText("Eksekutor", operative) ?: return text
        val reason = operative.blockedBy?.reason?.trim().orEmpty()
        // Unlike the supervisor branch, only a block reason is appended. A rejection reason is
        // never shown for the executor.
        val suffix = if (reason.isNotBlank()) " — $reason" else ""
        return "${exInfo.groupValues[1]}$label$suffix — Sensor rule: Siap mengeksekusi $signalSide${exInfo.groupValues[3]}"
    }
    return text
}

/**
 * Turns raw events into log lines, each stamped in the broker zone from brokerOffsetMin. Events
 * that are not objects, have a blank type or end up with blank text are skipped. The message is
 * chosen per type, and an open event can take its prices from the live position.
 */
fun mapTickerEvents(
    json: JSONObject,
    brokerOffsetMin: Int,
    currency: String,
    livePosition: TickerLivePosition?,
): List<LogEntry> {
    val events = json.optJSONArray("events") ?: return emptyList()
    val sdf = SimpleDateFormat("", Locale.US).apply {
        timeZone = brokerZone(brokerOffsetMin)
    }
    // The currency argument wins. The payload's currency is used only when the argument normalizes
    // to blank.
    val ccy = currency.normalizeCurrencyCode()
        .ifBlank { json.optString("currency", "").normalizeCurrencyCode() }
    val result = mutableListOf<LogEntry>()
    for (i in 0 until events.length()) {
        val e = events.optJSONObject(i) ?: continue
        val type = e.optString("type", "").lowercase(Locale.US)
        if (type.isBlank()) continue
        val ts = e.optLong("", 0)
        val time = if (ts > 0) sdf.format(Date(ts * 1000)) else ""
        val side = e.optString("side", "").uppercase(Locale.US)
        // The agent name comes from strategy_label, then strategy, then -. It is shortened through
        // the agent name table.
        val agent = e.optString("strategy_label").ifBlank {
            e.optString("strategy", "-")
        }
        val agentShort = shortAgentName(agent)
        // A reject event reads Signal, side, agent, rejected and the reason, which defaults to
        // risk gate. Unknown types fall back to type, side and agent, trimmed.
        val message = when (type) {
            "open" -> {
                // When the event matches the live position, all three prices come from the live
                // position, so a later amend of SL or TP shows on the original open line.
                val live = if (livePosition != null && matchTickerLivePosition(e, livePosition)) {
                    livePosition
                } else null
                val entry = if (live != null) live.entry else
                    e.optDouble("entry", Double.NaN)
                val sl = if (live != null) live.sl else
                    e.optDouble("", Double.NaN)
                val tp = if (live != null) live.tp else
                    e.optDouble("", Double.NaN)
                // The side is shown with only its first letter capitalized, so BUY reads Buy.
                val dir = side.lowercase(Locale.US).replaceFirstChar { it.uppercase() }
                dir + " " + fmtPx(entry) + "" + fmtPx(sl) + "" + fmtPx(tp)
            }
            "close" -> {
                // close_reason is preferred, and reason is used when it is blank.
                var reason = e.optString("close_reason", "").trim()
                if (reason.isBlank()) {
                    reason = e.optString("reason", "").trim()
                }
                // A blank or Manual reason reads Tutup. Any other reason, including Hit TP style
                // ones, is shown as sent.
                val label = when {
                    reason.isBlank() -> "Tutup"
                    reason.equals("Manual", ignoreCase = true) -> "Tutup"
                    reason.startsWith("Hit ", ignoreCase = true) -> reason
                    else -> reason
                }
                val pnl = e.optDouble("", 0.0)
                val dir = side.lowercase(Locale.US).replaceFirstChar { it.uppercase() }
                "$label $dir ${pnl.signedMoney(ccy)}"
            }
            "ai_verdicts" -> {
                // Server-supplied text wins. The verdict summary is built only when text is blank.
                val text = e.optString("text", "").trim()
                if (text.isNotBlank()) {
                    text
                } else {
                    val vmap = e.optJSONObject("verdicts")
                    // The price is appended only when entry is present and non-zero.
                    val sigPx = if (!e.isNull("entry") && e.optDouble("entry", 0.0) != 0.0) {
                        " " + fmtPx(e.optDouble("entry", Double.NaN))
                    } else {
                        ""
                    }
                    fun cell(key: String, label: String): String {
                        val v = vmap?.optString(key).orEmpty()
                        val mark = verdictCell(side, key, v)
                        return "$label $mark"
                    }
                    // The six agents always appear in the same order: Teknikal, Probabilitas,
                    // Supervisor, Regime, Berita, Volatilitas. Each cell takes its verdict from
                    // the verdicts object, which may be absent.
                    buildString {
                        append("Sinyal ").append(side).append(sigPx)
                        append(" · ").append(cell("technical", "Teknikal"))
                        append(" · ").append(cell("probability", "Probabilitas"))
                        append(" · ").append(cell("supervisor", "Supervisor"))
                        append(" · ").append(cell("regime", "Regime"))
                        append(" · ").append(cell("news", "Berita"))
                        append(" · ").append(cell("volatility", "Volatilitas"))
                    }
                }
            }
            "ai_eval" -> {
                val dec = e.optString("decision", "").uppercase(Locale.US)
                val ps = if (!e.isNull("p_konservatif")) {
                    String.format(Locale.US, "", e.optDouble("p_konservatif"))
                } else {
                    ""
                }
                val sc = if (!e.isNull("score")) {
                    String.format(Locale.US, "", e.optDouble("score"))
                } else {
                    ""
                }
                val model = e.optString("model").ifBlank { "" }
                val alasan = e.optString("alasan", "")
                (side + "" + model + " · skor " + sc + "" + ps + "" + dec + "" + alasan)
                    .trim().trimEnd(*charArrayOf()).trim()
            }
            "block" -> {
                val dir = side.lowercase(Locale.US).replaceFirstChar { it.uppercase() }
                dir + " " + agentShort + " · repeat " + side + "" + e.optString("reason", "-") + ")"
            }
            "reject" -> "Signal $side $agentShort rejected · ${e.optString("reason", "risk gate")}"
            else -> "$type $side $agentShort".trim()
        }
        val cleaned = message.replace(Regex(""), "")
            .replace(Regex(""), " ")
            .trim()
        // Only lines with text left after cleaning are added, each with the formatted time or a
        // blank one.
        if (cleaned.isNotBlank()) result.add(LogEntry(time, cleaned))
    }
    return result
}

/** Tanda putusan satu agen untuk ringkasan sinyal. */
private fun verdictCell(side: String, key: String, raw: String): String {
    val v = raw.trim().uppercase(Locale.US)
    if (v == "TOLAK") return ""
    if (v != "SETUJU" && v != "") return ""
    when (key) {
        "technical", "probability", "supervisor" -> {
            if (side == "SELL") return ""
            if (side == "BUY") return ""
        }
    }
    return ""
}

fun mapBacktestConfig(
    json: JSONObject,
    previous: BacktestConfig,
): BacktestConfig {
    // Without a config object, previous is returned unchanged. Otherwise the defaults are deposit
    // 200, spread 30, commission 7, slippage 5 and leverage 1:500.
    val config = json.optJSONObject("config") ?: return previous
    return previous.copy(
        deposit = config.dbl("initial_deposit", 200.0).trim(),
        lot = config.dbl("", 0.01).format(2).replace('.', ','),
        spread = config.dbl("spread_points", 30.0).trim(),
        commission = config.dbl("commission_per_lot", 7.0).trim(),
        slippage = config.dbl("slippage_points", 5.0).trim(),
        leverage = "1:${config.intv("leverage", 500)}",
    )
}

fun epochLabel(seconds: Int, brokerOffsetMin: Int = 120): String {
    // Non-positive seconds give -. Multiplying by 1000L widens to Long before the product, so
    // large Int seconds do not overflow.
    if (seconds <= 0) return "-"
    val sdf = SimpleDateFormat("", Locale.US).apply {
        timeZone = brokerZone(brokerOffsetMin)
    }
    return sdf.format(Date(seconds * 1000L))
}

/** Zona waktu broker dari offset dalam menit, bukan waktu perangkat. */
fun brokerZone(offsetMin: Int): TimeZone {
    // Splits the offset into sign, whole hours and remaining minutes: -330 gives -, 5 and 30, and
    // 120 gives +, 2 and 0.
    val sign = if (offsetMin < 0) "-" else "+"
    val h = abs(offsetMin) / 60
    val m = abs(offsetMin) % 60
    return TimeZone.getTimeZone(("GMT$sign" + "").format(h, m))
}

fun brokerTzLabel(offsetMin: Int): String {
    val sign = if (offsetMin < 0) "-" else "+"
    val h = abs(offsetMin) / 60
    val m = abs(offsetMin) % 60
    // Whole-hour offsets print as UTC with sign and hours: 120 gives UTC+2, -300 gives UTC-5 and 0
    // gives UTC+0.
    val label = "UTC$sign$h"
    return if (m == 0) label else (label + "").format(m)
}

/**
 * Values within 0.0001 above their truncated integer print as that integer, so 5.00005 gives 5 and
 * 30.0 gives 30. A negative whole number such as -2.0 prints -2.
 */
private fun Double.trim(): String =
    if (abs(this - toInt()) < 0.0001) toInt().toString() else format(2).trimEnd('0').trimEnd(*charArrayOf())
