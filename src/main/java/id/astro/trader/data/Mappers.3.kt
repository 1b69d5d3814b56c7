package id.astro.trader.data

import java.util.Locale
import org.json.JSONObject

// Top-level mapper functions that turn JSON payloads (proposals, audit entries, risk settings,
// funds, news, ticker logs and candles) into app models.

fun mapEvalProposals(json: JSONObject, previous: EvaluationState): EvaluationState {
    val arr = json.arr("proposals")
    val list = buildList {
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            val (evids, edgeN, edgeR) = parseEvidenceMeta(p)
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
                expectedR = p.dblOrNull("expected_r_per_trade"),
                status = st,
                source = p.str("source"),
                createdAt = p.str("created_at"),
                appliedAt = p.str("applied_at"),
                evidenceIds = evids,
                evidenceTrades = findEvidenceTrades(p),
                edgeN = edgeN,
                edgeExpR = edgeR,
                // Per-proposal flag from the server.
                evidenceTruncated = evidenceTruncated(p),
            ))
        }
    }
    // Proposals and their evidence are marked loaded together in the same returned state.
    return previous.copy(
        proposals = list,
        proposalsLoaded = true,
        evidenceReady = true,
        emptyReason = json.str("empty_reason"),
    )
}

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
    // Entries and both audit flags are set together, so readiness never precedes the list.
    return previous.copy(auditEntries = list, auditLoaded = true, auditReady = true)
}

// ── RiskConfig ─────────────────────────────────────────────────────────────

// An empty body keeps the previous settings; otherwise every field is read with its fallback keys.
fun mapRisk(json: JSONObject, previous: RiskConfig): RiskConfig {
    if (json.length() == 0) return previous
    // Each field tries its keys left to right before the literal default. For example,
    // riskPerTrade reads risk_per_trade, then max_risk_pct, then max_risk_per_trade, then 5.0.
    // Daily percentages and fxRate instead keep the previous value when their key is absent.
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
    val acct = if (json.has("currency") && !json.isNull("currency")) normalizeCurrencyCode(json.str("currency")) else ""
    val fundsArr = json.optJSONArray("funds")
    // Without a `funds` array the transaction list is cleared.
    if (fundsArr == null) return previous.copy(transactions = emptyList(), note = json.optString("note", ""))
    val txs = buildList {
        for (i in 0 until fundsArr.length()) {
            val j = fundsArr.optJSONObject(i) ?: continue
            // The "deposit" default applies only when `kind` is absent. A present but blank `kind`
            // stays blank.
            val type = j.optString("type").ifBlank { j.optString("kind", "deposit") }
            val id = j.optString("id").ifBlank { "fund-$i" }
            val amount = j.optDouble("amount", 0.0)
            // Currency falls back from the entry, to the response-level currency, to the currency
            // already in the state.
            val currency = normalizeCurrencyCode(j.optString("currency", "")).ifBlank { acct }.ifBlank { previous.currency }
            // The display time tries date, time, then timestamp. createdAtRaw always holds only
            // `timestamp`.
            val createdAt = j.optString("date").ifBlank { j.optString("time", "") }.ifBlank { j.optString("timestamp", "") }
            add(
                JournalTransaction(
                    id = id,
                    kind = type,
                    amount = amount,
                    currency = currency,
                    createdAt = createdAt,
                    note = j.optString("note", ""),
                    createdAtRaw = j.optString("timestamp", ""),
                ),
            )
        }
    }
    // Transactions are replaced, not merged. A missing `note` resets it to blank.
    return previous.copy(transactions = txs, note = json.optString("note", ""))
}

// ── News & Ticker ──────────────────────────────────────────────────────────

fun mapNews(json: JSONObject): List<NewsItem> {
    // An absent or null `news` array yields an empty list.
    val arr = json.optJSONArray("news") ?: return emptyList()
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

fun newsFilterEnabled(json: JSONObject): Boolean {
    // The filter is reported off when `filter_berita` is absent.
    return json.optBoolean("filter_berita", false)
}

// Parses `news_monitored`; null when the key is absent, null or not an array.
fun mapNewsMonitored(json: JSONObject): List<NewsItem>? {
    // Returning null rather than an empty list lets callers tell "not sent" apart from "sent but
    // empty".
    if (!json.has("news_monitored") || json.isNull("news_monitored")) return null
    val arr = json.optJSONArray("news_monitored") ?: return null
    return buildList {
        for (i in 0 until arr.length()) {
            val n = arr.optJSONObject(i)
            // Plain-string entries are accepted as titles with Medium impact; blank strings are
            // dropped.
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

fun mapTickerV1(json: JSONObject, currency: String = "", operative: OperativeDecision? = null): List<LogEntry> {
    val arr = json.optJSONArray("entries") ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            val entry = tickerEntry1060(e, currency, operative)
            if (entry != null) add(entry)
        }
    }
}

// Rows with blank text, or whose operative line comes out blank, are dropped.
private fun tickerEntry1060(o: JSONObject, currency: String, operative: OperativeDecision?): LogEntry? {
    val raw = o.optString("text", "").trim()
    if (raw.isBlank()) return null
    val kind = o.optString("kind", "")
    val money = normalizeTickerMoney1058(raw, currency)
    // A ts that is absent, null, zero or negative becomes null rather than 0.
    val ts = if (o.has("ts") && !o.isNull("ts")) o.optLong("ts", 0L).takeIf { it > 0L } else null
    val text = operativeTickerLine1060(kind, money, ts, operative)
    if (text.isBlank()) return null
    // The stored text is the operative line built from the normalized text, not the raw `text`
    // field. Arguments are positional: time, text, id, kind, detail, code.
    return LogEntry(
        o.optString("time", ""),
        text,
        o.optString("id", ""),
        o.optString("kind", ""),
        o.optString("detail", ""),
        o.optString("code", ""),
    )
}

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
                val entry = tickerEntry1060(e, currency, operative)
                if (entry != null) add(entry)
            }
        }
    }
    // The first list comes from `entries`, then `transactions` and `processes`. All three share
    // the same row filtering.
    return Triple(mapTickerV1(json, currency, operative), parse("transactions"), parse("processes"))
}

// ── Candles / Chart Markers ────────────────────────────────────────────────

fun mapCandles(json: JSONObject?): List<Candle> {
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
