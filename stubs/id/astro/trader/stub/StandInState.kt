// Stand-in of the ASTRo backend, for tests and local runs. It is not the real server.
// This file holds the in-memory state: one demo account with its broker accounts, bot, strategies,
// M5 candles ending now, an open position, the journal, evaluation, news and ticker. Fields are
// plain and mutable so tests can read and change them; every answer is built from them.
package id.astro.trader.stub

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.random.Random

const val DEMO_EMAIL = "demo@astro.id"
const val DEMO_PASSWORD = "demo1234"
const val ADMIN_EMAIL = "admin@astro.id"
const val ADMIN_PASSWORD = "admin1234"

/** The app's deep link the OAuth authorize page redirects to (scheme, host and `status` param). */
const val OAUTH_RETURN_SCHEME = "astrotrader"
const val OAUTH_RETURN_HOST = "oauth"
const val OAUTH_RETURN_URL = "$OAUTH_RETURN_SCHEME://$OAUTH_RETURN_HOST?status=success"
const val OAUTH_ERROR_URL = "$OAUTH_RETURN_SCHEME://$OAUTH_RETURN_HOST?status=error"

const val BAR_SEC = 300L
const val SPREAD = 0.25
const val SYMBOL = "XAUUSD"
const val CURRENCY = "USD"
const val DEAL_OFFSET = 700_000L
val WIB: ZoneId = ZoneId.of("Asia/Jakarta")

val DEFAULT_RISK: Map<String, Double> = linkedMapOf(
    "risk_per_trade" to 1.0, "daily_loss_pct" to 5.0, "daily_target_pct" to 3.0, "max_trades" to 10.0,
    "cooldown_close" to 30.0, "guard_reentry" to 1.0, "lot_size" to 0.1, "max_spread" to 0.5, "guard_break" to 0.4,
)

/** min, max and step of each strategy parameter. */
val PARAM_SPECS: Map<String, DoubleArray> = linkedMapOf(
    "ema_fast" to doubleArrayOf(5.0, 100.0, 1.0),
    "ema_slow" to doubleArrayOf(10.0, 300.0, 1.0),
    "lookback" to doubleArrayOf(5.0, 100.0, 1.0),
    "body_atr" to doubleArrayOf(0.0, 2.0, 0.05),
    "sl_atr_mult" to doubleArrayOf(0.5, 5.0, 0.25),
    "tp_r_mult" to doubleArrayOf(0.5, 6.0, 0.1),
    "max_sl_atr" to doubleArrayOf(1.0, 10.0, 0.5),
    "max_chase_atr" to doubleArrayOf(0.1, 5.0, 0.1),
    "pullback_ema" to doubleArrayOf(5.0, 100.0, 1.0),
    "pullback_zone_atr" to doubleArrayOf(0.1, 3.0, 0.1),
    "meanrev_rsi_low" to doubleArrayOf(5.0, 50.0, 1.0),
    "meanrev_rsi_high" to doubleArrayOf(50.0, 95.0, 1.0),
    "retest_bars" to doubleArrayOf(2.0, 50.0, 1.0),
    "retest_tol_atr" to doubleArrayOf(0.05, 2.0, 0.05),
    "emabounce_ema" to doubleArrayOf(10.0, 200.0, 1.0),
    "emabounce_tol_atr" to doubleArrayOf(0.05, 2.0, 0.05),
    "orderblock_lookback" to doubleArrayOf(5.0, 100.0, 1.0),
    "orderblock_impulse_atr" to doubleArrayOf(0.5, 5.0, 0.1),
    "adx_period" to doubleArrayOf(5.0, 50.0, 1.0),
    "adx_min" to doubleArrayOf(0.0, 60.0, 1.0),
    "sl_r" to doubleArrayOf(0.5, 5.0, 0.1),
    "tp_r" to doubleArrayOf(1.0, 15.0, 0.5),
)

/** The stand-in's standard values, used where a strategy's config holds no such key (Cheva's rules, Aries's R targets). */
val STANDARD_PARAMS: Map<String, Double> = mapOf("ema_fast" to 20.0, "ema_slow" to 50.0, "sl_atr_mult" to 1.5, "tp_r_mult" to 2.0)

/** Cheva's six strategies in the editor's order, each with the numbers its rule uses; each also has `<sid>_enabled`. */
val CHEVA_PARAMS: Map<String, Map<String, Double>> = linkedMapOf(
    "breakout" to linkedMapOf("lookback" to 20.0, "body_atr" to 0.3, "max_chase_atr" to 1.0),
    "pullback" to linkedMapOf("pullback_ema" to 20.0, "pullback_zone_atr" to 0.5),
    "meanrev" to linkedMapOf("meanrev_rsi_low" to 30.0, "meanrev_rsi_high" to 70.0),
    "retest" to linkedMapOf("retest_bars" to 10.0, "retest_tol_atr" to 0.3),
    "emabounce" to linkedMapOf("emabounce_ema" to 50.0, "emabounce_tol_atr" to 0.2),
    "orderblock" to linkedMapOf("orderblock_lookback" to 30.0, "orderblock_impulse_atr" to 1.5),
)

val AGENT_ROLES: Map<String, String> = linkedMapOf(
    "niejar" to "Supervisor", "cancer" to "Regime", "cheva" to "Teknikal", "libra" to "Berita",
    "nathan" to "Volatilitas", "rauza" to "Probabilitas", "virgo" to "Evaluator", "aries" to "Eksekutor",
)

class StubUser(
    val email: String, var password: String, val name: String, val role: String,
    val licence: String, val licenseKey: String, val validUntil: String, var pin: String = "",
)

class Candle(val time: Long, val open: Double, var high: Double, var low: Double, var close: Double)

/** A strategy; its config holds numbers and, for Cheva's toggles, booleans. */
class Strategy(val name: String, var enabled: Boolean, val indicators: List<String>, val defaults: Map<String, Any>) {
    val config: MutableMap<String, Any> = LinkedHashMap(defaults)
    /** The app's key for the strategy (`backendKey`), its lowercased name. */
    val key: String get() = name.lowercase()
    val role: String get() = AGENT_ROLES[key].orEmpty()
    /** The name shown in answers' `strategy_label`: the agent's name, as the strategy is named. */
    val label: String get() = name
    fun param(key: String): Double = (config[key] ?: defaults[key] ?: STANDARD_PARAMS[key]) as? Double ?: 0.0
    /** A toggle such as `pullback_enabled`; a missing one counts as on, as the app reads it. */
    fun flag(key: String): Boolean = config[key] != false
}

class Position(
    val id: Long, val side: String, val entry: Double, val lot: Double, var stopLoss: Double,
    var takeProfit: Double, val strategy: String, val openTime: Long,
    var be: Boolean = false, var trailing: Boolean = false,
) {
    val initialStop = stopLoss
    val dealId: Long get() = id + DEAL_OFFSET
}

class Trade(
    val id: Long, val side: String, val entry: Double, val exit: Double, val lot: Double,
    val stopLoss: Double, val takeProfit: Double, val strategy: String,
    val openTime: Long, val closeTime: Long, val closeReason: String,
) {
    val dealId: Long get() = id + DEAL_OFFSET
    val pnl: Double get() = r2(move(side, entry, exit) * lot * 100)
    val r: Double get() = move(side, entry, exit) / abs(entry - stopLoss).coerceAtLeast(0.01)
    val minutes: Double get() = (closeTime - openTime) / 60.0
}

class Fund(val id: String, val kind: String, val amount: Double, val time: Long, val note: String = "")

class Lesson(
    val id: String, val title: String, val detail: String, val reason: String, val severity: String,
    val tradeIds: List<Long>, val paramAgent: String, val paramKey: String, val oldValue: Double?,
    val newValue: Double?, val expectedR: Double?, val createdAt: Long, val noSuggestionReason: String = "",
)

class Proposal(
    val id: String, val lessonId: String, val title: String, val reason: String, val paramAgent: String,
    val paramKey: String, val oldValue: Double, val newValue: Double, val expectedR: Double?,
    val tradeIds: List<Long>, val source: String, val createdAt: Long, var status: String, var appliedAt: Long? = null,
)

class AuditEntry(
    val time: Long, val kind: String, val proposalId: String, val param: String, val oldValue: Any?,
    val newValue: Any?, val reason: String, val source: String,
)

class NewsEvent(val title: String, val time: Long, val impact: String, val currency: String = "USD")

class TickerItem(val id: String, val text: String, val kind: String, val ts: Long, val detail: String = "", val code: String = "")

class BrokerAccount(
    val accountId: Long, val isLive: Boolean, var balance: Double, val connectedAt: Long,
    val broker: String = "cTrader", val leverage: Int = 500, val currency: String = CURRENCY,
) {
    val login: String get() = accountId.toString()
}

class Exit(val index: Int, val price: Double, val reason: String)

/** Real time even under Robolectric (java.time is JDK code, never shadowed). */
fun nowSec(): Long = Instant.now().epochSecond
fun r2(x: Double): Double = round(x * 100) / 100
fun move(side: String, from: Double, to: Double): Double = if (side == "BUY") to - from else from - to
fun iso(sec: Long): String = Instant.ofEpochSecond(sec).toString()
fun wib(sec: Long, pattern: String = "yyyy-MM-dd HH:mm"): String =
    DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochSecond(sec).atZone(WIB))
fun wibDate(sec: Long): LocalDate = Instant.ofEpochSecond(sec).atZone(WIB).toLocalDate()
fun wibHour(sec: Long): Int = Instant.ofEpochSecond(sec).atZone(WIB).hour
fun session(sec: Long): String = when (wibHour(sec)) {
    in 7..11 -> "Asia"
    in 12..16 -> "London"
    in 17..21 -> "New York"
    else -> "Overlap"
}

/** [from, to) in epoch seconds for a period key of the app's DefaultPeriods; unknown keys mean all. */
fun periodRange(period: String, now: Long = nowSec()): LongRange {
    val today = wibDate(now)
    fun s(d: LocalDate) = d.atStartOfDay(WIB).toEpochSecond()
    val month = today.withDayOfMonth(1)
    return when (period) {
        "today" -> s(today) until Long.MAX_VALUE
        "yesterday" -> s(today.minusDays(1)) until s(today)
        "week" -> s(today.with(DayOfWeek.MONDAY)) until Long.MAX_VALUE
        "month" -> s(month) until Long.MAX_VALUE
        "previous_month" -> s(month.minusMonths(1)) until s(month)
        "last_3_months" -> s(today.minusMonths(3)) until Long.MAX_VALUE
        "last_6_months" -> s(today.minusMonths(6)) until Long.MAX_VALUE
        "last_12_months" -> s(today.minusMonths(12)) until Long.MAX_VALUE
        else -> Long.MIN_VALUE until Long.MAX_VALUE
    }
}

fun ema(values: List<Double>, n: Int): List<Double> {
    val k = 2.0 / (n + 1)
    val out = ArrayList<Double>(values.size)
    for (v in values) out.add(if (out.isEmpty()) v else out.last() + k * (v - out.last()))
    return out
}

fun rsi(values: List<Double>, n: Int = 14): List<Double> {
    val out = ArrayList<Double>(values.size)
    var gain = 0.0
    var loss = 0.0
    for (i in values.indices) {
        val d = if (i == 0) 0.0 else values[i] - values[i - 1]
        gain = (gain * (n - 1) + max(d, 0.0)) / n
        loss = (loss * (n - 1) + max(-d, 0.0)) / n
        out.add(if (loss == 0.0) 100.0 else 100 - 100 / (1 + gain / loss))
    }
    return out
}

class StandInState(seedNow: Long = nowSec()) {
    val users = mutableListOf(
        StubUser(DEMO_EMAIL, DEMO_PASSWORD, "Demo Trader", "user", "PRO", "ASTRO-DEMO-0001", wibDate(seedNow).plusYears(1).toString()),
        StubUser(ADMIN_EMAIL, ADMIN_PASSWORD, "Admin ASTRo", "admin", "ADMIN", "ASTRO-ADMIN-0001", wibDate(seedNow).plusYears(1).toString()),
    )
    /** token -> user email; filled by login. */
    val sessions = mutableMapOf<String, String>()
    /** OAuth `state` values handed out by broker/oauth/start and not used yet. */
    val oauthStates = mutableSetOf<String>()

    var botEnabled = true
    var aiEnabled = true
    var autoLearn = false
    var newsFilter = true
    var ticks = 0L
    val risk: MutableMap<String, Double> = LinkedHashMap(DEFAULT_RISK)
    val strategies = mutableListOf<Strategy>()
    val candles = mutableListOf<Candle>()
    var position: Position? = null
    val trades = mutableListOf<Trade>()
    val funds = mutableListOf<Fund>()
    val lessons = mutableListOf<Lesson>()
    val proposals = mutableListOf<Proposal>()
    val audit = mutableListOf<AuditEntry>()
    val news = mutableListOf<NewsEvent>()
    val entries = mutableListOf<TickerItem>()
    val transactions = mutableListOf<TickerItem>()
    val processes = mutableListOf<TickerItem>()
    val accounts = mutableListOf<BrokerAccount>()
    var activeAccountId: Long? = null
    var connected = true
    val credentials = linkedMapOf(
        "client_id" to "demo-client-01", "client_secret" to "demo-secret-01",
        "access_token" to "demo-access-01", "refresh_token" to "demo-refresh-01", "account_id" to "4101001",
    )
    var llmKey = "sk-demo-0123456789abcdef"

    private val rnd = Random(7)
    private var nextId = 51_000_100L
    private var tickerSeq = 0

    init { seed(seedNow) }

    fun user(email: String): StubUser? = users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    fun strategy(name: String): Strategy? = strategies.firstOrNull { it.name.equals(name, true) }
    fun account(): BrokerAccount? = if (connected) accounts.firstOrNull { it.accountId == activeAccountId } else null
    fun newId(): Long = nextId++
    val bid: Double get() = candles.last().close
    val ask: Double get() = r2(bid + SPREAD)
    fun floating(): Double = position?.let { r2(move(it.side, it.entry, if (it.side == "BUY") bid else ask) * it.lot * 100) } ?: 0.0
    fun equity(): Double = r2((account()?.balance ?: 0.0) + floating())
    fun indexAt(time: Long): Int = ((time - candles[0].time) / BAR_SEC).toInt().coerceIn(0, candles.size - 1)

    fun atr(index: Int, n: Int = 14): Double {
        var sum = 0.0
        var count = 0
        for (j in max(1, index - n + 1)..index) {
            val c = candles[j]
            sum += max(c.high - c.low, max(abs(c.high - candles[j - 1].close), abs(c.low - candles[j - 1].close)))
            count++
        }
        return if (count == 0) 1.0 else sum / count
    }

    /** Trades closed in the period, newest first. */
    fun tradesIn(period: String, now: Long = nowSec()): List<Trade> {
        val range = periodRange(period, now)
        return trades.filter { it.closeTime in range }.sortedByDescending { it.closeTime }
    }

    /**
     * Walks the candles from [from] until the stop or target is hit (bar high/low when [ohlc], else
     * the bar open). With [trail] the stop moves to +0.5R once price has gone +1R. Null when
     * neither is hit within [maxBars].
     */
    fun simulate(side: String, entry: Double, stop: Double, tp: Double, from: Int, maxBars: Int, trail: Boolean = false, ohlc: Boolean = true): Exit? {
        val buy = side == "BUY"
        val risk = abs(entry - stop)
        var sl = stop
        var trailed = false
        for (j in from until min(candles.size, from + maxBars)) {
            val c = candles[j]
            val adverse = if (!ohlc) c.open else if (buy) c.low else c.high
            val favour = if (!ohlc) c.open else if (buy) c.high else c.low
            if (if (buy) adverse <= sl else adverse >= sl) return Exit(j, sl, if (trailed) "TS" else "SL")
            if (if (buy) favour >= tp else favour <= tp) return Exit(j, tp, "TP")
            if (trail && !trailed && move(side, entry, favour) >= risk) {
                sl = r2(if (buy) entry + risk / 2 else entry - risk / 2)
                trailed = true
            }
        }
        return null
    }

    /** Adds a transaction line to the ticker (the app notifies each new id); returns its id. */
    fun addTransaction(text: String, kind: String = "close", detail: String = ""): String = addTicker(transactions, text, kind, detail)

    fun addTicker(list: MutableList<TickerItem>, text: String, kind: String, detail: String = "", code: String = "", ts: Long = nowSec()): String {
        val prefix = if (list === transactions) "tx" else if (list === processes) "pr" else "ev"
        val id = "$prefix-${++tickerSeq}"
        list.add(TickerItem(id, text, kind, ts, detail, code))
        if (list.size > 200) list.removeAt(0)
        return id
    }

    fun openText(side: String, entry: Double, sl: Double, tp: Double, strategy: String): String =
        "${side.lowercase().replaceFirstChar { it.uppercase() }} %.2f SL: %.2f TP: %.2f · %s".fmt(entry, sl, tp, strategy(strategy)?.label ?: strategy)

    /** A close by TP, SL or TS begins "Hit <reason>", as the app marks it; a manual close names its reason. */
    fun closeText(t: Trade): String = if (t.closeReason in setOf("TP", "SL", "TS"))
        "Hit ${t.closeReason} ${t.side} $SYMBOL %.2f @ %.2f P/L %s".fmt(t.lot, t.exit, money(t.pnl))
        else "Close ${t.side} $SYMBOL %.2f @ %.2f (%s) P/L %s".fmt(t.lot, t.exit, t.closeReason, money(t.pnl))

    /** Closes the open position at the current price: it moves to the journal, the balance takes its
     *  P/L and a transaction line is added. */
    fun closePosition(reason: String = "manual", now: Long = nowSec()): Trade? {
        val p = position ?: return null
        val exit = if (p.side == "BUY") bid else ask
        val t = Trade(p.id, p.side, p.entry, exit, p.lot, p.initialStop, p.takeProfit, p.strategy, p.openTime, now, reason)
        trades.add(t)
        account()?.let { it.balance = r2(it.balance + t.pnl) }
        position = null
        addTransaction(closeText(t), "close")
        return t
    }

    /** Sets a strategy parameter (param_agent = strategy name or agent) or a risk field (param_agent "risk"). */
    fun setParam(agent: String, key: String, value: Double) {
        if (agent == "risk") risk[key] = value else strategy(agent)?.config?.put(key, value)
    }

    fun paramValue(agent: String, key: String): Double? = if (agent == "risk") risk[key] else strategy(agent)?.config?.get(key) as? Double

    /** Appends bars up to the current M5 bar; within a bar the last close moves a little. */
    fun advance(now: Long = nowSec()) {
        ticks++
        val bar = now - now % BAR_SEC
        var last = candles.last()
        if (last.time >= bar) {
            last.close = r2(last.close + rnd.nextDouble(-0.15, 0.15))
            last.high = max(last.high, last.close)
            last.low = min(last.low, last.close)
            return
        }
        while (last.time < bar) {
            last = nextCandle(last.time + BAR_SEC, last.close)
            candles.add(last)
        }
        val closes = candles.takeLast(120).map { it.close }
        val fast = ema(closes, 20).last()
        val slow = ema(closes, 50).last()
        addTicker(processes, "Regime: EMA20 %.2f / EMA50 %.2f — arah %s".fmt(fast, slow, if (fast >= slow) "BUY" else "SELL"), "process", ts = now)
    }

    private fun nextCandle(time: Long, open: Double): Candle {
        val close = open + rnd.nextDouble(-1.5, 1.5) + (2320.0 - open) * 0.002
        return Candle(time, r2(open), r2(max(open, close) + rnd.nextDouble(0.0, 0.8)), r2(min(open, close) - rnd.nextDouble(0.0, 0.8)), r2(close))
    }

    private fun seed(now: Long) {
        // The backend names its strategies as the agents that run them; the app keys on these names.
        val names = listOf("Niejar", "Cancer", "Cheva", "Libra", "Nathan", "Rauza", "Virgo", "Aries")
        // Cheva holds its six strategies' toggles and numbers and the shared ADX gate; Aries its SL/TP in R.
        names.forEachIndexed { i, name ->
            val defaults: Map<String, Any> = if (name == "Cheva") {
                CHEVA_PARAMS.flatMap { (sid, nums) -> listOf<Pair<String, Any>>("${sid}_enabled" to true) + nums.toList() }.toMap(LinkedHashMap()) +
                    linkedMapOf("adx_period" to 14.0, "adx_min" to 20.0)
            } else {
                linkedMapOf(
                    "ema_fast" to 20.0 - i % 3 * 4, "ema_slow" to 50.0 + i % 2 * 20, "lookback" to 20.0 + i % 4 * 5, "body_atr" to 0.3,
                    *(if (name == "Aries") arrayOf("sl_r" to 1.5, "tp_r" to 9.0) else arrayOf("sl_atr_mult" to 1.5 + i % 3 * 0.25, "tp_r_mult" to 2.0)),
                    "max_sl_atr" to 3.0,
                )
            }
            fun n(key: String) = ((defaults[key] ?: STANDARD_PARAMS[key]) as Double).toInt()
            val inds = listOf("EMA ${n("ema_fast")}/${n("ema_slow")}", "ATR 14", "Donchian ${n("lookback")}", "RSI 14")
            strategies.add(Strategy(name, name != "Nathan", inds, defaults))
        }

        val bar = now - now % BAR_SEC
        val n = 30 * 288
        var price = 2320.0
        for (i in 0 until n) {
            val c = nextCandle(bar - (n - 1 - i) * BAR_SEC, price)
            candles.add(c)
            price = c.close
        }
        val closes = candles.map { it.close }
        val fast = ema(closes, 20)
        val slow = ema(closes, 50)
        fun sideAt(i: Int) = if (fast[i] >= slow[i]) "BUY" else "SELL"
        fun levels(side: String, entry: Double, i: Int, s: Strategy): Pair<Double, Double> {
            val dist = atr(i) * s.param("sl_atr_mult")
            val sign = if (side == "BUY") 1 else -1
            return r2(entry - sign * dist) to r2(entry + sign * dist * s.param("tp_r_mult"))
        }

        var i = 120
        while (i < n - 40) {
            val s = strategies[rnd.nextInt(strategies.size)]
            val side = sideAt(i)
            val entry = candles[i].close
            val (sl, tp) = levels(side, entry, i, s)
            val exit = simulate(side, entry, sl, tp, i + 1, 36, trail = rnd.nextInt(3) == 0)
                ?: Exit(i + 36, candles[i + 36].close, "manual")
            trades.add(Trade(newId(), side, entry, exit.price, if (rnd.nextBoolean()) 0.1 else 0.05, sl, tp, s.name,
                candles[i + 1].time, candles[exit.index].time + 10 + rnd.nextInt(280), exit.reason))
            i += 60 + rnd.nextInt(190)
        }
        // One trade closed a minute ago, so "today" has a row, and the open position.
        val s = strategy("cheva")!!
        val side = sideAt(n - 14)
        val (sl, tp) = levels(side, candles[n - 14].close, n - 14, s)
        trades.add(Trade(newId(), side, candles[n - 14].close, bid, 0.1, sl, tp, s.name, candles[n - 13].time, now - 60, "manual"))
        val a = strategy("aries")!!
        val pSide = sideAt(n - 7)
        val (psl, ptp) = levels(pSide, candles[n - 7].close, n - 7, a)
        position = Position(newId(), pSide, candles[n - 7].close, 0.1, psl, ptp, a.name, candles[n - 6].time)

        val day = 86_400L
        funds.add(Fund("fund-1", "deposit", 1000.0, now - 29 * day, "Modal awal"))
        funds.add(Fund("fund-2", "deposit", 500.0, now - 14 * day))
        funds.add(Fund("fund-3", "withdraw", 200.0, now - 3 * day))
        val balance = funds.sumOf { if (it.kind == "deposit") it.amount else -it.amount } + trades.sumOf { it.pnl }
        accounts.add(BrokerAccount(4101001, false, r2(balance), now - 29 * day))
        accounts.add(BrokerAccount(4101002, false, 5000.0, now - 10 * day))
        accounts.add(BrokerAccount(5203001, true, 2500.0, now - 5 * day, leverage = 200))
        activeAccountId = 4101001

        news.add(NewsEvent("ECB President Lagarde Speaks", now - 2 * 3600, "Medium", "EUR"))
        news.add(NewsEvent("US CPI m/m", now + 45 * 60, "High"))
        news.add(NewsEvent("FOMC Member Speaks", now + 3 * 3600, "Medium"))
        news.add(NewsEvent("Non-Farm Employment Change", now + day + 3600, "High"))

        for (t in trades.takeLast(12)) {
            addTicker(transactions, openText(t.side, t.entry, t.stopLoss, t.takeProfit, t.strategy), "open", ts = t.openTime)
            addTicker(transactions, closeText(t), "close", ts = t.closeTime)
        }
        position!!.let { addTicker(transactions, openText(it.side, it.entry, it.stopLoss, it.takeProfit, it.strategy), "open", ts = it.openTime) }
        addTicker(entries, "Bot aktif — mode AI menyala", "power", ts = now - 3600)
        addTicker(entries, "Supervisor: ACC $pSide ${a.label}", "info", ts = position!!.openTime)
        addTicker(processes, "Regime: EMA20 %.2f / EMA50 %.2f — arah %s".fmt(fast.last(), slow.last(), sideAt(n - 1)), "process", ts = now)

        seedEvaluation(now)
    }

    private fun seedEvaluation(now: Long) {
        // The stop lesson names the stop key its strategy holds: sl_atr_mult, or Aries's sl_r (Cheva's rules hold neither).
        fun stopKey(name: String) = listOf("sl_atr_mult", "sl_r").firstOrNull { it in strategy(name)!!.config }
        val worst = trades.groupBy { it.strategy }.filterKeys { stopKey(it) != null }.minByOrNull { (_, ts) -> ts.sumOf { it.pnl } }!!
        val ws = strategy(worst.key)!!
        val losers = worst.value.filter { it.pnl < 0 }
        val slKey = stopKey(ws.name)!!
        val old = ws.param(slKey)
        lessons.add(Lesson("lesson-1", "${ws.label}: net paling rendah", "${worst.value.size} trade, net ${money(worst.value.sumOf { it.pnl })}, " +
            "${losers.size} rugi", "Stop loss sering tersentuh sebelum target.", if (losers.size * 2 > worst.value.size) "high" else "medium",
            losers.map { it.id }, ws.name, slKey, old, old + 0.25, r2(-(losers.map { it.r }.average().takeIf { !it.isNaN() } ?: 0.0) * 0.1), now - 7200))

        val bySession = trades.groupBy { session(it.openTime) }.minByOrNull { (_, ts) -> ts.sumOf { it.pnl } }!!
        val sessionLosers = bySession.value.filter { it.pnl < 0 }
        val top = strategy(bySession.value.groupBy { it.strategy }.maxByOrNull { it.value.size }!!.key)!!
        val lb = top.param("lookback")
        val enough = sessionLosers.size >= 3
        lessons.add(Lesson("lesson-2", "Sesi ${bySession.key} paling merugi", "${bySession.value.size} trade, net ${money(bySession.value.sumOf { it.pnl })}",
            "Breakout palsu pada sesi ${bySession.key}.", "medium", sessionLosers.map { it.id },
            top.name, "lookback", if (enough) lb else null, if (enough) lb + 5 else null, if (enough) 0.05 else null, now - 3600,
            if (enough) "" else "Sampel trade belum cukup."))

        val tp = strategy("cancer")!!
        proposals.add(Proposal("prop-0", "", "Target ${tp.label} dinaikkan", "Trade sering berbalik setelah 2R.", tp.name, "tp_r_mult",
            1.8, tp.param("tp_r_mult"), 0.08, emptyList(), "auto", now - 4 * 86_400, "applied", now - 3 * 86_400))
        audit.add(AuditEntry(now - 3 * 86_400, "apply", "prop-0", "${tp.name}.tp_r_mult", 1.8, tp.param("tp_r_mult"), "Trade sering berbalik setelah 2R.", "auto"))
        for (l in lessons) {
            if (l.oldValue == null || l.newValue == null) continue
            proposals.add(Proposal("prop-${proposals.size}", l.id, l.title, l.reason, l.paramAgent, l.paramKey, l.oldValue, l.newValue,
                l.expectedR, l.tradeIds, "lesson", l.createdAt, "pending"))
        }
    }
}

fun money(x: Double): String = (if (x >= 0) "+$" else "-$") + "%.2f".fmt(abs(x))
fun String.fmt(vararg args: Any?): String = String.format(Locale.US, this, *args)
