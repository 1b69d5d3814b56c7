package id.astro.trader.data

import java.util.Locale
import org.json.JSONObject

/**
 * Builds the next dashboard state from one status payload. Where the previous state's value is
 * passed as the default, an absent key keeps that value; fields read without such a default are
 * reset on every call.
 */
fun mapStatus(json: JSONObject, previous: DashboardState): DashboardState {
    val equity = json.dbl("equity", previous.equity)
    // "daily_pnl" wins over "pnl_today"; the previous profit is used only when neither key is
    // given.
    val pnl = json.dbl("daily_pnl", json.dbl("pnl_today", previous.dailyProfit))
    val lossPct = json.dbl("pnl_pct", 0.0)
    val lossLimit = json.dbl("loss_limit", previous.dailyBudget)
    val limitUsed = json.dbl("loss_limit_used", previous.dailyLossUsed)
    // Remaining budget is limit plus P&L, so a loss shrinks it. Example: limit 100 and P&L -30
    // give 70 USD and 70%. With no positive limit, both remaining values are null, which also
    // keeps the percentage from dividing by zero.
    val remUsd = if (lossLimit > 0) {
        if (json.isNull("loss_remaining_usd")) lossLimit + pnl else json.dbl("loss_remaining_usd")
    } else null
    val remPct = if (lossLimit > 0) {
        if (json.isNull("loss_remaining_pct")) (lossLimit + pnl) / lossLimit * 100.0 else json.dbl("loss_remaining_pct")
    } else null
    // Funding defaults to loaded. When the server says it is not loaded, deposit, withdraw and net
    // are all null rather than kept.
    val fundingLoaded = json.optBoolean("funding_loaded", true)
    // "deposit_total" takes priority. "deposit" is read only when "deposit_total" is absent
    // altogether, and a present-but-null total gives null. -1.0 stands for "both keys absent".
    val deposit =
        when {
            !fundingLoaded -> null
            json.has("deposit_total") && !json.isNull("deposit_total") -> json.dbl("deposit_total", -1.0)
            !json.has("deposit_total") && json.has("deposit") && !json.isNull("deposit") -> json.dbl("deposit", -1.0)
            !json.has("deposit_total") && !json.has("deposit") -> -1.0
            else -> null
        }
    // A negative value marks a missing key; a zero never replaces a known positive amount.
    val depositKeep = when {
        deposit == null -> null
        deposit < 0.0 -> previous.deposit
        deposit == 0.0 && (previous.deposit ?: 0.0) > 0.0 -> previous.deposit
        else -> deposit
    }
    // The amount is stored as a positive number whatever sign the server sends. Because a sent
    // -1.0 becomes 1.0, the -1.0 "key absent" marker cannot collide with real data. A
    // present-but-null key gives null.
    val withdraw =
        when {
            !fundingLoaded -> null
            json.has("withdraw") && !json.isNull("withdraw") -> {
                val w = json.dbl("withdraw")
                if (w < 0) -w else w
            }
            !json.has("withdraw") -> -1.0
            else -> null
        }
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
                    // Example: equity 1200, kept deposit 1000 and withdraw 50 give a net of 250.
                    equity - (depositKeep ?: 0.0) + (withdrawKeep ?: 0.0)
                } else {
                    serverNet
                }
            }
            // An absent key keeps the previous net. A present-but-null key gives null.
            !json.has("net") -> previous.net
            else -> null
        }
    val currency =
        when {
            json.has("currency") && !json.isNull("currency") -> normalizeCurrencyCode(json.str("currency"))
            else -> previous.currency
        }
    // Only positive points are kept. An empty result, including an empty or all-invalid array,
    // keeps the previous history, so the server cannot clear the chart this way.
    val eqHistArr = json.arr("equity_history")
    val equityHistory = buildList {
        for (i in 0 until eqHistArr.length()) {
            val point = eqHistArr.optJSONObject(i) ?: continue
            val e = point.dbl("equity")
            if (e > 0) add(e.toFloat())
        }
    }.ifEmpty { previous.equityHistory }
    val pos = json.obj("positions")
    val posState = pos?.let { it.str("state") }.orEmpty()
    // A position counts only when a "positions" object exists and its state is non-blank and not
    // "No Trade".
    val hasPosition = pos != null && posState.isNotBlank() && posState != "No Trade"
    // A blank or missing symbol falls back to XAUUSD.
    val posSymbol = pos?.let { it.str("symbol") }.orEmpty().ifBlank { "XAUUSD" }
    val posSideBase = (pos?.let { it.str("side") }.orEmpty()).uppercase()
    // Any side other than BUY or SELL is shown as OPEN, and as "No Trade" when there is no
    // position.
    val posSide = when {
        !hasPosition -> "No Trade"
        posSideBase == "BUY" || posSideBase == "SELL" -> posSideBase
        else -> "OPEN"
    }
    val posEntry = if (hasPosition && pos != null) pos.dbl("entry", 0.0) else 0.0
    val posLot = if (hasPosition && pos != null) pos.dbl("lot", 0.0) else 0.0
    // "stop_loss" is preferred; "sl" is read only when it is not positive. The take-profit below
    // follows the same rule with "take_profit" and "tp".
    val posSl = if (hasPosition) {
        val primarySl = if (pos != null) pos.dbl("stop_loss", 0.0) else 0.0
        if (primarySl > 0) primarySl else if (pos != null) pos.dbl("sl", 0.0) else 0.0
    } else 0.0
    val posTp = if (hasPosition) {
        val primaryTp = if (pos != null) pos.dbl("take_profit", 0.0) else 0.0
        if (primaryTp > 0) primaryTp else if (pos != null) pos.dbl("tp", 0.0) else 0.0
    } else 0.0
    // Null means either no position or no floating value from the server, not zero.
    val posFloating = if (hasPosition && pos != null && !pos.isNull("floating_pnl")) pos.dbl("floating_pnl") else null
    val ask = json.dbl("ask", previous.ask)
    val bid = json.dbl("bid", previous.bid)
    // Accepted only as an integer, clamped to 0..6, so "9" becomes 6. A blank or unparsable value
    // falls back to the local wibDayIndex().
    val dayActive = json.optString("day_active", "").trim().toIntOrNull()?.coerceIn(0, 6) ?: wibDayIndex()
    // A missing "connected" flag is treated as disconnected.
    val mt5Connected = json.optBoolean("connected", false)
    val runtimeStopped = json.optBoolean("stopped", false)
    val brokerConnected = mt5Connected
    val brokerLabel = if (brokerConnected) "Connected" else "Belum Terhubung"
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
            // The three agree codes collapse to one label. Unknown codes are shown as sent.
            val verdictLabel = when (verdictCode) {
                "agree" -> "setuju"
                "agree_up" -> "setuju"
                "agree_down" -> "setuju"
                "reject" -> "tolak"
                "pending" -> "netral"
                else -> verdictCode
            }
            val liveLines = buildList {
                // The snake_case key is checked first, with the camelCase spelling as a fallback.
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
                    // A row is dropped only when both label and value are blank.
                    if (l.isNotBlank() || v.isNotBlank()) add(AgentDataRow(label = l, value = v))
                }
            }
            val llmNoteRaw =
                when {
                    // org.json isNull is also true for an absent key, so this skips both missing
                    // and null notes.
                    !obj.isNull("llm_note") -> obj.opt("llm_note")
                    !obj.isNull("llmNote") -> obj.opt("llmNote")
                    else -> null
                }
            // An object note carries its own text, bar and time. A plain-string note takes its bar
            // and time from sibling keys on the agent. Any other type yields three blanks.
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
                    val barTs = obj.optNullableString("llm_note_bar_ts").ifBlank { obj.optNullableString("llm_note_bar") }
                    val at = obj.optNullableString("llm_note_at")
                    Triple(llmNoteRaw, barTs, at)
                }
                else -> Triple("", "", "")
            }
            add(
                AiAgentCard(
                    name = obj.str("name"),
                    role = obj.str("role"),
                    status = obj.str("verdict"),
                    statusLabel = verdictLabel,
                    activity = obj.str("activity"),
                    liveLines = liveLines,
                    monitorData = monitorData,
                    llmNote = llmNote,
                    llmNoteBarTs = llmNoteBarTs,
                    llmNoteAt = llmNoteAt,
                    lastEvalAt = obj.str("last_eval_at").ifBlank { obj.str("lastEvalAt") },
                    confidence = obj.str("confidence"),
                    mark = mark,
                    markTone = markTone,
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
            // Numbers are true when non-zero. Strings are accepted only as "true" or "false" in
            // any case, so "1" or "yes" give null and defer to the next source.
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
    // An explicit live flag overrides "mode". Otherwise the mode is capitalised, so "LIVE" becomes
    // "Live". An absent key reads as demo.
    val modeRaw = json.str("mode", "demo")
    val modeLabel =
        when {
            liveFlag != null -> if (liveFlag) "Live" else "Demo"
            modeRaw.isNotBlank() -> {
                val low = modeRaw.lowercase()
                low.take(1).uppercase() + low.drop(1)
            }
            else -> "Demo"
        }
    // "bot_enabled" wins over "running", and running is assumed when both are missing.
    val botEnabledFlag = json.optBoolean("bot_enabled", json.optBoolean("running", true))
    val stopped = runtimeStopped || !botEnabledFlag
    val brokerName = previous.brokerName
    val accountLogin = previous.accountLogin
    val aiEnabled = json.optBoolean("ai_enabled", previous.aiEnabled)
    val mode = modeLabel.uppercase()
    val finalAgents = aiAgents.ifEmpty { previous.aiAgents }
    val brokerTime = json.str("broker_time", "")
    val brokerTz = json.str("broker_tz", "")
    val brokerTimeShown =
        brokerTime
            .takeIf { it.isNotBlank() }
            ?.let { if (brokerTz.isNotBlank()) "$it $brokerTz" else it }
            .orEmpty()
    val brokerOffset = json.optInt("broker_utc_offset_min", previous.brokerUtcOffsetMin)
    // The server's time is used when given, otherwise local time. Either way it is suffixed with
    // WIB.
    val backendServerNow = json.str("server_time", "").ifBlank { wibNow() } + " WIB"
    val idleReason = json.optString("idle_reason", "").trim()
    val idleCode = json.optString("idle_code", "").trim()
    val dailyTp = 0.0
    val botRunning = json.optBoolean("bot_enabled", json.optBoolean("running", true))
    // Null separates "not reported" from zero trades.
    val tradesToday = if (json.has("trades_today") && !json.isNull("trades_today")) json.optInt("trades_today") else null
    // "max_trades" is preferred over "max_trades_per_day".
    val maxTrades =
        when {
            json.has("max_trades") && !json.isNull("max_trades") -> json.optInt("max_trades")
            json.has("max_trades_per_day") && !json.isNull("max_trades_per_day") -> json.optInt("max_trades_per_day")
            else -> null
        }
    // A parsed payload marks the backend connected and clears the error text and failure count.
    // The LLM decision and operative blocks keep their previous value only when their object is
    // missing.
    return previous.copy(
        backendConnected = true,
        brokerConnectionLabel = brokerLabel,
        brokerMode = modeLabel,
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
                // Only an absent "guardian" key keeps the previous status.
                previous.guardian
            } else {
                // When the key is present but obj gives no object, the guardian becomes null and
                // the previous status is dropped.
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
                        killSwitchOn = g.obj("gate")?.optBoolean("power", false) ?: false,
                        aiEnabled = g.obj("gate")?.optBoolean("ai_enabled", false) ?: false,
                    )
                }
            },
        aiAgents = finalAgents,
        statusError = "",
        aiTicksEvaluated = json.optInt("ai_ticks_evaluated", previous.aiTicksEvaluated),
        aiSignalsEvaluated = json.optInt("ai_signals_evaluated", previous.aiSignalsEvaluated),
        brokerTimeRaw = brokerTimeShown,
        brokerUtcOffsetMin = brokerOffset,
        backendServerTime = backendServerNow,
        dayActiveIso = dayActive,
        runtimeStopped = stopped,
        marketClosed = json.optBoolean("market_closed", false),
        idleReason = idleReason,
        idleCode = idleCode,
        equity = equity,
        dailyProfitTarget = dailyTp,
        dailyBudget = lossLimit,
        dailyProfit = pnl,
        dailyLossPct = lossPct,
        dailyLossUsed = limitUsed,
        dailyLossLimit = lossLimit,
        dailyRemainingUsd = remUsd,
        dailyRemainingPct = remPct,
        deposit = depositKeep,
        withdraw = withdrawKeep,
        net = net,
        currency = currency,
        ask = ask,
        bid = bid,
        noTrade = !hasPosition,
        tradeSide = posSide,
        tradeSymbol = posSymbol,
        tradeEntryText = if (hasPosition && posEntry > 0) posEntry.format(2) else "--",
        tradeLotText = if (hasPosition && posLot > 0) posLot.format(2) else "--",
        tradeStopLossText = if (hasPosition && posSl > 0) posSl.format(2) else "--",
        tradeTakeProfitText = if (hasPosition && posTp > 0) posTp.format(2) else "--",
        tradeEntryPrice = posEntry,
        tradeStopLoss = posSl,
        tradeTakeProfit = posTp,
        tradeStrategyLabel = pos?.let { it.str("strategy_label") }.orEmpty()
            .ifBlank { shortStrategyLabel(pos?.let { it.str("strategy") }.orEmpty()) },
        tradeFloatingPnlUsd = posFloating,
        beEnabled = previous.beEnabled,
        trailingEnabled = previous.trailingEnabled,
        trailingTriggered = previous.trailingTriggered,
        candleRemainingSec = json.intv("candle_remaining_sec", 300).coerceIn(0, 300),
        candleRemainingText =
            run {
                // Clamped to one 5-minute candle. A missing value shows 05:00, and 125 seconds
                // shows 02:05.
                val sec = json.intv("candle_remaining_sec", 300).coerceIn(0, 300)
                "%02d:%02d".format(Locale.US, sec / 60, sec % 60)
            },
        statusFailCount = 0,
        equityHistory = equityHistory,
        botRunning = botRunning,
        tradesToday = tradesToday,
        maxTradesPerDay = maxTrades,
        newsMonitoredCount = if (json.has("news_monitored_count") && !json.isNull("news_monitored_count")) json.optInt("news_monitored_count") else mapNewsMonitored(json)?.size,
        newsMonitored = mapNewsMonitored(json),
    )
}
