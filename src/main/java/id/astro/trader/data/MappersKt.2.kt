package id.astro.trader.data

import java.util.Locale
import org.json.JSONObject

fun mapEvaluationV1(tab: String, json: JSONObject, previous: EvaluationState, period: String, periodLabel: String, currency: String): EvaluationState {
    val rows = json.arr("rows")
    // A non-null "currency" in the response wins over the caller's currency. Both are normalized,
    // so every money string in this mapping uses the same code.
    val evalCurrency = if (json.has("currency") && !json.isNull("currency")) normalizeCurrencyCode(json.str("currency")) else normalizeCurrencyCode(currency)
    fun emptyGroup(label: String) = EvalGroupRow(label, "0", "0%", signedMoney(0.0, evalCurrency), "0m", signedMoney(0.0, evalCurrency))
    // A tab other than day, hour, session or tsaudit only updates the period fields and keeps the
    // previous rows and currency.
    return when (tab) {
        "day" -> previous.copy(dayRows = buildList {
            for (i in 0 until rows.length()) {
                // Entries that are not JSON objects are skipped, so the row count can be lower
                // than the array length.
                val row = rows.optJSONObject(i) ?: continue
                // The label falls back from date to day to label, then "-". An absent or null
                // duration, max loss or average R shows as "-" rather than zero.
                add(EvalGroupRow(row.str("date").ifBlank { row.str("day").ifBlank { row.str("label", "-") } }, row.intv("trades").toString(), pctText(row.dbl("win_rate")), signedMoney(row.dbl("pnl"), evalCurrency), if (row.has("duration_min") && !row.isNull("duration_min")) formatDurationMin(row.dbl("duration_min")) else "-", if (row.has("max_loss") && !row.isNull("max_loss")) signedMoney(row.dbl("max_loss"), evalCurrency) else "-", if (row.has("avg_r") && !row.isNull("avg_r")) formatR(row.dbl("avg_r")) else "-"))
            }
        }, evalPeriod = period, evalPeriodLabel = periodLabel, currency = evalCurrency)
        "hour" -> {
            // One row per hour of the day; hours absent from the response get an empty group.
            val hourRows = (0..23).map { hour ->
                val label = String.format(Locale.US, "%02d:00", hour)
                // Only the first row whose "hour" equals the zero-padded label (e.g. "07:00") is
                // used, so later duplicates for that hour are ignored, and "7:00" never matches
                // and yields an empty group.
                var group: EvalGroupRow? = null
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONObject(i)
                    if (row == null || row.str("hour") != label) continue
                    group = EvalGroupRow(label, row.intv("trades").toString(), pctText(row.dbl("win_rate")), signedMoney(row.dbl("pnl"), evalCurrency), formatDurationMin(row.dbl("duration_min")), signedMoney(row.dbl("max_loss"), evalCurrency), if (row.has("avg_r") && !row.isNull("avg_r")) formatR(row.dbl("avg_r")) else "-")
                    break
                }
                group ?: emptyGroup(label)
            }
            // hourRows always has exactly 24 entries in order 00:00 to 23:00, whatever the
            // response holds.
            previous.copy(hourRows = hourRows, evalPeriod = period, evalPeriodLabel = periodLabel, currency = evalCurrency)
        }
        "session" -> {
            // Known session names get their hour range appended. Any other name is shown as sent.
            val labels = mapOf("Asia" to "Asia (07-12)", "London" to "London (12-17)", "New York" to "New York (17-22)", "Overlap" to "Overlap")
            previous.copy(sessionRows = buildList {
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONObject(i) ?: continue
                    val session = row.str("session")
                    add(EvalGroupRow(labels[session] ?: row.str("session", "-"), row.intv("trades").toString(), pctText(row.dbl("win_rate")), signedMoney(row.dbl("pnl"), evalCurrency), if (row.has("duration_min") && !row.isNull("duration_min")) formatDurationMin(row.dbl("duration_min")) else "-", if (row.has("max_loss") && !row.isNull("max_loss")) signedMoney(row.dbl("max_loss"), evalCurrency) else "-", if (row.has("avg_r") && !row.isNull("avg_r")) formatR(row.dbl("avg_r")) else "-"))
                }
            }, evalPeriod = period, evalPeriodLabel = periodLabel, currency = evalCurrency)
        }
        "tsaudit" -> {
            val verdicts = buildList {
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONObject(i) ?: continue
                    // Trade id, exit time and exit reason accept either key spelling, snake_case
                    // first.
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
            // in at most one of the CLEAN, POLL_GAP and OTHER buckets.
            previous.copy(totalTrades = verdicts.size, tsVerdicts = verdicts, tsVerdictClean = verdicts.count { tsVerdictOf(it.verdict) == TsVerdict.CLEAN }, tsVerdictPoll = verdicts.count { tsVerdictOf(it.verdict) == TsVerdict.POLL_GAP }, tsVerdictOther = verdicts.count { tsVerdictOf(it.verdict) == TsVerdict.OTHER }, evalPeriod = period, evalPeriodLabel = periodLabel, currency = evalCurrency)
        }
        else -> previous.copy(evalPeriod = period, evalPeriodLabel = periodLabel)
    }
}

/**
 * Returns null when near_miss is absent, so the caller keeps the previous summary instead of
 * clearing it. Missing counts default to 0 and the threshold to 80.0.
 */
private fun parseNearMiss(raw: JSONObject): NearMissSummary? {
    val nearMiss = raw.obj("near_miss") ?: return null
    // Without ts_best, the best-parameter key and value are empty and its saved and expected-R
    // values are null.
    val tsBest = nearMiss.obj("ts_best")
    return NearMissSummary(
        thresholdPct = nearMiss.dbl("threshold_pct", 80.0),
        tradesTotal = nearMiss.intv("trades_total", 0),
        tradesMeasured = nearMiss.intv("trades_measured", 0),
        tradesUnmeasured = nearMiss.intv("trades_unmeasured", 0),
        nearCount = nearMiss.intv("near_count", 0),
        nearPnl = nearMiss.dbl("near_pnl", 0.0),
        tsCurrentSavedUsd = nearMiss.dbl("ts_current_saved_usd", 0.0),
        tsCurrentSim = nearMiss.intv("ts_current_n_sim", 0),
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
                // A trade without a ts object gets null simulated price, PnL and R and an empty
                // simulated exit reason.
                val ts = trade.obj("ts")
                add(
                    NearMissTrade(
                        tradeId = rawValueString(trade, "trade_id"),
                        side = trade.str("side"),
                        date = trade.str("date"),
                        mfeTpPct = trade.dblOrNull("mfe_tp_pct"),
                        maeSlPct = trade.dblOrNull("mae_sl_pct"),
                        actualPnl = trade.dblOrNull("pnl"),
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
    // Unlike mapEvaluationV1, a missing currency keeps the previous state's currency instead of a
    // caller-supplied one.
    val rowCurrency = if (json.has("currency") && !json.isNull("currency")) normalizeCurrencyCode(json.str("currency")) else previous.currency
    // Without an llm_review object, both review lists come out empty, llmReviewAvailable is false
    // and the pending count keeps its previous value.
    val review = json.obj("llm_review")
    return previous.copy(
        lessons = buildList {
            val lessonArray = json.arr("lessons")
            for (index in 0 until lessonArray.length()) {
                val lesson = lessonArray.optJSONObject(index) ?: continue
                val (evidenceFiles, evidenceCount, evidenceMedian) = parseEvidenceMeta(lesson)
                // A missing lesson id falls back to "lesson-<index>", where the index counts
                // skipped non-object entries too. Each lesson copies the top-level
                // trades_analyzed, defaulting to 0 rather than to the previous total.
                add(
                    VirgoLesson(
                        id = lesson.str("id").ifBlank { "lesson-$index" },
                        title = lesson.str("title"),
                        detail = lesson.str("detail"),
                        reason = lesson.str("reason"),
                        evidenceFiles = evidenceFiles,
                        evidenceTrades = findEvidenceTrades(lesson),
                        evidenceCount = evidenceCount,
                        evidenceMedianPnl = evidenceMedian,
                        evidenceMedianRImpact = lesson.dblOrNull("median_r_impact"),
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
        llmReview = buildList {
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
                            reviewedAt = item.str("date"),
                            strategyName = item.str("strategy"),
                        )
                    )
                }
            }
        },
        promotedPromptRules = buildList {
            val activeRules = review?.arr("active_rules")
            if (activeRules != null) {
                for (i in 0 until activeRules.length()) {
                    val item = activeRules.optJSONObject(i) ?: continue
                    // A missing repeats count defaults to 0.
                    add(LlmReviewRule(item.str("change"), rawValueString(item, "trade_id"), item.str("mistake"), item.intv("repeats", 0)))
                }
            }
        },
        llmReviewPending = if (review != null) review.intv("pending", 0) else previous.llmReviewPending,
        llmReviewAvailable = review != null,
    )
}
