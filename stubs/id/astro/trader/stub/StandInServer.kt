// Stand-in of the ASTRo backend, for tests and local runs. It is not the real server.
// A small HTTP server (JDK com.sun.net.httpserver + org.json) answering the /api/v1 paths the app
// calls, from StandInState. Tests: `StandInServer().apply { start() }`, then point the app at
// `baseUrl`. Alone: `main` below (port in args[0], default 8080).
package id.astro.trader.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlin.math.floor
import kotlin.math.max
import org.json.JSONObject

class StandInServer(val state: StandInState = StandInState()) {
    private var server: HttpServer? = null
    var port = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Binds 127.0.0.1 (0 = a free port) and returns the port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        this.port = s.address.port
        return this.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Adds a ticker transaction (the app notifies new ones) and returns its id. */
    fun addTransaction(text: String): String = synchronized(state) { state.addTransaction(text) }

    private class Reply(val code: Int, val body: JSONObject, val location: String? = null)

    private fun ok(vararg pairs: Pair<String, Any?>) = Reply(200, json("ok" to true, *pairs))
    private fun fail(code: Int, detail: String) = Reply(code, json("ok" to false, "detail" to detail, "reason" to detail))
    private fun notFound(detail: String = "Not Found") = fail(404, detail)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(state) {
                state.advance()
                route(ex)
            }
        } catch (e: Exception) {
            Reply(500, json("detail" to e.toString()))
        }
        try {
            if (reply.location != null) {
                ex.responseHeaders.add("Location", reply.location)
                ex.sendResponseHeaders(reply.code, -1)
            } else {
                val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(reply.code, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange): Reply {
        val s = state
        val now = nowSec()
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.path.trimEnd('/')
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotBlank() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        fun qInt(key: String, default: Int) = q[key]?.toIntOrNull() ?: default
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrNull() ?: return fail(400, "Body bukan JSON.")

        if (path == "/oauth/authorize") return authorize(q["state"].orEmpty(), now)
        if (!path.startsWith("/api/v1/")) return notFound()
        val r = path.removePrefix("/api/v1/")
        if (method == "GET" && r == "version") return ok("version" to "stand-in-1", "api" to "v1", "server_time" to iso(now))
        if (method == "POST" && r == "login") return login(body)

        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val user = s.sessions[token]?.let { s.user(it) } ?: return Reply(401, json("detail" to "Sesi tidak valid. Silakan login kembali."))
        val admin = user.role == "admin"
        val period = q["period"] ?: "today"
        return when ("$method $r") {
            "GET status" -> Reply(200, s.statusJson(now))
            "GET bot/state" -> Reply(200, s.botStateJson())
            "POST bot/power" -> {
                s.botEnabled = body.optBoolean("enabled", !s.botEnabled)
                s.addTicker(s.entries, if (s.botEnabled) "Bot dijalankan" else "Bot dihentikan", "power")
                ok("enabled" to s.botEnabled)
            }
            "POST ai/mode" -> {
                s.aiEnabled = body.optBoolean("enabled", !s.aiEnabled)
                s.addTicker(s.entries, if (s.aiEnabled) "Mode AI menyala" else "Mode AI mati", "power")
                ok("ai_enabled" to s.aiEnabled)
            }
            "POST trade/be", "POST trade/trailing" -> tradeFlag(r == "trade/be", body)
            "POST trade/close" -> {
                val p = s.position ?: return fail(409, "Tidak ada posisi terbuka.")
                if (!body.isNull("position_id") && body.optString("position_id") != p.id.toString()) return notFound("Posisi tidak ditemukan.")
                val t = s.closePosition("manual", now)!!
                ok("position_id" to t.id.toString(), "exit_price" to t.exit, "pnl" to t.pnl)
            }
            "GET engine/metrics" -> metrics(now)
            "GET news" -> ok("filter_berita" to s.newsFilter, "news" to s.news.filter { it.time > now - 3600 }.sortedBy { it.time }.map(::newsJson))
            "GET ticker" -> ok("entries" to ticker(s.entries), "transactions" to ticker(s.transactions), "processes" to ticker(s.processes))
            "GET settings/profile" -> ok("name" to user.name, "email" to user.email, "username" to user.email, "role" to user.role,
                "licence" to user.licence, "license_key" to user.licenseKey, "valid_until" to user.validUntil)
            "POST auth/change-password" -> changePassword(user, body)
            "GET strategies" -> ok("strategies" to s.strategies.map(::strategyJson))
            "POST strategies/config" -> strategyConfig(body)
            "POST strategies/reset" -> {
                val st = s.strategy(body.optString("name")) ?: return notFound("Strategi tidak ditemukan.")
                st.config.clear()
                st.config.putAll(st.defaults)
                ok("name" to st.name, "config" to st.config)
            }
            "GET strategy/detail" -> s.strategy(q["name"].orEmpty())?.let { Reply(200, s.strategyDetailJson(it)) } ?: notFound("Strategi tidak ditemukan.")
            "GET risk" -> Reply(200, riskJson())
            "POST risk" -> {
                for (k in DEFAULT_RISK.keys) {
                    if (!body.has(k)) continue
                    val v = body.optDouble(k)
                    if (v.isNaN() || v < 0) return fail(400, "Nilai $k tidak valid.")
                    s.risk[k] = v
                }
                if (body.has("filter_berita")) s.newsFilter = body.optBoolean("filter_berita", s.newsFilter)
                Reply(200, riskJson().put("ok", true))
            }
            "POST risk/reset" -> {
                s.risk.putAll(DEFAULT_RISK)
                Reply(200, riskJson().put("ok", true))
            }
            "GET candles" -> ok("symbol" to SYMBOL, "tf" to "M5", "candles" to s.candles.takeLast(qInt("count", 1440).coerceAtLeast(1)).map {
                json("time" to it.time, "open" to it.open, "high" to it.high, "low" to it.low, "close" to it.close)
            })
            "GET chart/indicators" -> Reply(200, s.indicatorsJson(q["strategy"].orEmpty(), qInt("count", 1440)))
            "GET chart/exec-markers" -> Reply(200, s.markersJson(qInt("limit", 300)))
            "GET chart/marker-detail" -> Reply(200, s.markerDetailJson(q["position_id"]?.toLongOrNull(), q["deal_id"]?.toLongOrNull()))
            "GET journal" -> Reply(200, s.journalJson(period, now))
            "GET journal/funds" -> Reply(200, s.fundsJson(period, now))
            "GET evaluation" -> Reply(200, s.evaluationJson(q["tab"] ?: "day", period, now))
            "GET evaluation/lessons" -> Reply(200, s.lessonsJson(q["period"] ?: "all", now))
            "GET evaluation/proposals" -> Reply(200, s.proposalsJson())
            "GET evaluation/audit" -> Reply(200, s.auditJson())
            "GET evaluation/auto-learn" -> ok("enabled" to s.autoLearn)
            "POST evaluation/auto-learn" -> {
                val old = s.autoLearn
                s.autoLearn = body.optBoolean("enabled", !s.autoLearn)
                s.audit.add(AuditEntry(now, "auto_learn", "", "auto_learn", old, s.autoLearn, "Diubah oleh ${user.name}", "user"))
                ok("enabled" to s.autoLearn)
            }
            "POST backtest" -> Reply(200, s.backtestJson(body))
            "GET llm-key" -> ok("configured" to s.llmKey.isNotBlank(), "can_edit" to admin,
                "api_key" to if (s.llmKey.isBlank()) "" else s.llmKey.take(5) + "…" + s.llmKey.takeLast(4))
            "POST llm-key" -> {
                val key = body.optString("api_key").trim()
                when {
                    !admin -> fail(403, "Hanya admin yang dapat mengubah API key LLM.")
                    !key.startsWith("sk-") && !key.startsWith("rc_live_") -> fail(400, "API key LLM harus diawali 'sk-' atau 'rc_live_'.")
                    else -> { s.llmKey = key; ok("configured" to true) }
                }
            }
            "GET credentials" -> if (!admin) fail(403, "Hanya admin.") else Reply(200, json(*s.credentials.toList().toTypedArray()))
            "POST credentials" -> if (!admin) fail(403, "Hanya admin.") else {
                for (k in listOf("account_id", "client_id", "client_secret", "access_token")) s.credentials[k] = body.optString(k)
                ok("msg" to "Kredensial tersimpan.")
            }
            "GET broker/accounts" -> ok("active_account_id" to s.account()?.accountId?.toString(), "accounts" to s.accounts.map {
                json("account_id" to it.accountId.toString(), "login" to it.login, "is_live" to it.isLive, "balance" to it.balance,
                    "equity" to if (it === s.account()) s.equity() else it.balance, "currency" to it.currency, "stale" to false,
                    "broker" to it.broker, "leverage" to it.leverage, "active" to (it === s.account()))
            })
            "POST broker/select-account" -> {
                val id = body.opt("account_id")?.toString()?.toLongOrNull()
                val acc = s.accounts.firstOrNull { it.accountId == id } ?: return notFound("Akun $id tidak terhubung ke pengguna ini.")
                s.activeAccountId = acc.accountId
                s.connected = true
                s.addTicker(s.entries, "Akun broker aktif: ${acc.login}", "power")
                ok("account_id" to acc.accountId.toString())
            }
            "POST broker/disconnect" -> {
                s.connected = false
                s.addTicker(s.entries, "Broker diputus", "power")
                ok("connected" to false)
            }
            "GET broker/oauth/start" -> {
                val st = UUID.randomUUID().toString()
                s.oauthStates.add(st)
                ok("auth_url" to "$baseUrl/oauth/authorize?state=$st")
            }
            else -> proposalAction(method, r, user, now) ?: notFound()
        }
    }

    private fun login(body: JSONObject): Reply {
        val u = state.user(body.optString("email"))
        if (u == null || u.password != body.optString("password")) return Reply(401, json("detail" to "Email atau password salah."))
        val token = UUID.randomUUID().toString().replace("-", "")
        state.sessions[token] = u.email
        return Reply(200, json("token" to token, "token_type" to "bearer", "mode" to if (state.account()?.isLive == true) "live" else "demo",
            "user" to json("role" to u.role, "licence" to u.licence, "license_key" to u.licenseKey, "name" to u.name, "email" to u.email)))
    }

    /** The broker's authorize page: links a new account and sends the browser back to the app. */
    private fun authorize(st: String, now: Long): Reply {
        if (!state.oauthStates.remove(st)) return Reply(302, JSONObject(), OAUTH_ERROR_URL)
        val id = state.accounts.maxOf { it.accountId } + 1
        state.accounts.add(BrokerAccount(id, false, 10_000.0, now))
        state.addTicker(state.entries, "Akun cTrader $id ditautkan", "power")
        return Reply(302, JSONObject(), OAUTH_RETURN_URL)
    }

    private fun tradeFlag(be: Boolean, body: JSONObject): Reply {
        val p = state.position ?: return fail(409, "Tidak ada posisi terbuka.")
        if (!body.isNull("position_id") && body.optString("position_id") != p.id.toString()) return notFound("Posisi tidak ditemukan.")
        val enabled = body.optBoolean("enabled", !(if (be) p.be else p.trailing))
        if (be) {
            p.be = enabled
            p.stopLoss = if (enabled) p.entry else p.initialStop
        } else {
            p.trailing = enabled
        }
        state.addTicker(state.entries, "${if (be) "Break-even" else "Trailing stop"} ${if (enabled) "aktif" else "nonaktif"} · posisi ${p.id}", "amend")
        return ok("position_id" to p.id.toString(), "be" to p.be, "trailing" to p.trailing, "stop_loss" to p.stopLoss)
    }

    private fun changePassword(user: StubUser, body: JSONObject): Reply {
        if (body.optString("old_password") != user.password) return Reply(401, json("ok" to false, "detail" to "Sandi lama salah."))
        val pass = body.optString("new_password")
        val pin = body.optString("new_pin")
        when {
            pass.isBlank() && pin.isBlank() -> return fail(400, "Isi sandi baru atau PIN baru.")
            pass.isNotBlank() && pass.length < 6 -> return fail(400, "Sandi baru minimal 6 karakter.")
            pin.isNotBlank() && !Regex("\\d{4}").matches(pin) -> return fail(400, "PIN harus 4 angka.")
        }
        if (pass.isNotBlank()) user.password = pass
        if (pin.isNotBlank()) user.pin = pin
        return ok()
    }

    private fun strategyConfig(body: JSONObject): Reply {
        val st = state.strategy(body.optString("name")) ?: return notFound("Strategi tidak ditemukan.")
        val cfg = body.optJSONObject("config") ?: JSONObject()
        val rejected = mutableListOf<String>()
        for (k in cfg.keys()) {
            if (k == "enabled") {
                st.enabled = cfg.optBoolean(k, st.enabled)
                continue
            }
            // A toggle takes a JSON boolean only; numbers stay within PARAM_SPECS.
            if (st.config[k] is Boolean) {
                (cfg.opt(k) as? Boolean)?.let { st.config[k] = it } ?: rejected.add(k)
                continue
            }
            val v = cfg.optDouble(k)
            val spec = PARAM_SPECS[k]
            if (spec == null || v.isNaN() || v < spec[0] || v > spec[1]) rejected.add(k) else st.config[k] = v
        }
        return ok("name" to st.name, "rejected" to rejected, "config" to st.config)
    }

    private fun riskJson(): JSONObject {
        val o = JSONObject()
        state.risk.forEach { (k, v) -> o.put(k, if (v == floor(v)) v.toLong() else v) }
        val balance = state.account()?.balance ?: 0.0
        o.put("daily_loss_usd", r2(balance * (state.risk["daily_loss_pct"] ?: 0.0) / 100))
        o.put("daily_target_usd", r2(balance * (state.risk["daily_target_pct"] ?: 0.0) / 100))
        return o.put("fx_rate", 1.0).put("news_filter", state.newsFilter).put("currency", CURRENCY)
    }

    private fun metrics(now: Long): Reply {
        val m = Snapshot(state, now)
        val score = max(m.scoreUp, m.scoreDown)
        return ok("connected" to (state.account() != null), "ticks" to state.ticks, "evaluations" to state.candles.size,
            "bars" to state.candles.size, "last_tick_at" to iso(now), "last_tick_age_ms" to 0, "last_tick_price" to state.bid,
            "last_eval_at" to iso(m.bar), "news_items" to state.news.count { it.time > now }, "note" to if (state.botEnabled) "" else "Bot dimatikan",
            "ai_enabled" to state.aiEnabled, "atr_m5" to r2(m.check.atr),
            "llm" to json("status" to if (state.llmKey.isNotBlank()) "ok" else "not_configured",
                "status_label" to if (state.llmKey.isNotBlank()) "Aktif" else "Belum dikonfigurasi",
                "direction" to m.direction, "strength" to score, "reason" to "Skor naik ${m.scoreUp}, turun ${m.scoreDown}",
                "last_at" to wib(m.bar, "yyyy-MM-dd HH:mm:ss"), "last_error" to ""))
    }

    /** The latest 50 entries, oldest first (the app takes the last one as the newest). */
    private fun ticker(list: List<TickerItem>) = list.sortedBy { it.ts }.takeLast(50).map {
        json("id" to it.id, "text" to it.text, "kind" to it.kind, "ts" to it.ts, "time" to wib(it.ts, "HH:mm:ss"), "detail" to it.detail, "code" to it.code)
    }

    private fun proposalAction(method: String, r: String, user: StubUser, now: Long): Reply? {
        val match = Regex("evaluation/proposals/([^/]+)/(apply|reject|revert)").matchEntire(r) ?: return null
        if (method != "POST") return null
        val (id, action) = match.destructured
        val p = state.proposals.firstOrNull { it.id == id } ?: return notFound("Usulan tidak ditemukan.")
        val need = if (action == "revert") "applied" else "pending"
        if (p.status != need) return fail(409, "Usulan berstatus ${p.status}.")
        val (old, new) = if (action == "revert") p.newValue to p.oldValue else p.oldValue to p.newValue
        when (action) {
            "apply" -> { state.setParam(p.paramAgent, p.paramKey, p.newValue); p.status = "applied"; p.appliedAt = now }
            "reject" -> p.status = "rejected"
            else -> { state.setParam(p.paramAgent, p.paramKey, p.oldValue); p.status = "reverted" }
        }
        state.audit.add(AuditEntry(now, action, p.id, "${p.paramAgent}.${p.paramKey}", old, new, p.reason, user.email))
        return ok("id" to p.id, "status" to p.status)
    }
}

fun main(args: Array<String>) {
    val server = StandInServer()
    server.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("ASTRo stand-in server on ${server.baseUrl} (login $DEMO_EMAIL / $DEMO_PASSWORD)")
    Thread.currentThread().join()
}
