/*
 * Unit-level checks of AstroApi and the data-layer mappers, with StandIn as the only rule and no
 * activity. They cover path rewriting, which 401 responses call onUnauthorized, how
 * BrokerErrors.describe splits a message into text and code, risk-field fallbacks, and splitting
 * the ticker log. The API calls are suspend functions, so those tests run under runBlocking.
 */
package id.astro.trader

import androidx.test.core.app.ApplicationProvider
import id.astro.trader.data.AppPrefs
import id.astro.trader.data.AstroApi
import id.astro.trader.data.BrokerErrors
import id.astro.trader.data.RiskConfig
import id.astro.trader.data.mapRisk
import id.astro.trader.data.mapTickerLog
import id.astro.trader.data.parseIdNumber
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val standIn = StandIn(storedSession = true)

    /**
     * Returns a fresh client on the current prefs, together with a list that gains one item per
     * onUnauthorized call.
     */
    private fun api(): Pair<AstroApi, MutableList<Unit>> {
        val calls = mutableListOf<Unit>()
        return AstroApi(AppPrefs(ApplicationProvider.getApplicationContext())).apply { onUnauthorized = { calls.add(Unit) } } to calls
    }

    @Test
    fun pathsAreRewrittenToV1() = runBlocking {
        val (api, _) = api()
        // "/w/<slug>" is dropped, v2 and unversioned paths go to v1.
        assertNotNull(api.getObject("/w/acme/api/v2/settings/profile"))
        assertNotNull(api.getObject("/api/settings/profile"))
        assertNotNull(api.getObject("/api/v1/settings/profile"))
    }

    @Test
    fun unauthorizedOutsideBrokerPathsOnly() = runBlocking {
        // A token the server does not hold, so every authenticated call below gets 401.
        standIn.prefs.sessionToken = "expired"
        val (api, calls) = api()
        // Broker paths, in both the v1 form and the /w/ slug form, answer null or 401 without
        // calling the hook.
        assertNull(api.getObject("/api/v1/broker/accounts"))
        assertEquals(401, api.postJsonResult("/w/acme/api/broker/disconnect", JSONObject()).code)
        assertEquals(0, calls.size)
        assertNull(api.getObject("/api/v1/status"))
        assertEquals(1, calls.size)
        assertEquals(401, api.postJsonResult("/api/v1/risk", JSONObject()).code)
        assertEquals(2, calls.size)
        // Login never triggers the hook, whatever it answers.
        assertEquals(401, api.postJsonNoAuth("/api/v1/login", JSONObject().put("email", "x").put("password", "y")).code)
        assertEquals(2, calls.size)
    }

    @Test
    fun brokerErrorsAreDescribed() {
        // describe returns a message and a code. The code after "cTrader error:" is read
        // case-insensitively, an unknown code keeps its name but gets the generic message, and
        // text without a code passes through with a null code.
        assertEquals("POSITION_NOT_FOUND", BrokerErrors.describe("cTrader error: POSITION_NOT_FOUND (id 7)").second)
        assertEquals("MY_NEW_CODE", BrokerErrors.describe("CTRADER ERROR: MY_NEW_CODE").second)
        assertEquals(BrokerErrors.GENERIC_MESSAGE, BrokerErrors.describe("CTRADER ERROR: MY_NEW_CODE").first)
        assertEquals("TIMEOUT_ERROR", BrokerErrors.describe("read timeout").second)
        assertEquals("Server sibuk" to null, BrokerErrors.describe("Server sibuk"))
        assertEquals("" to null, BrokerErrors.describe(" null "))
    }

    @Test
    fun riskMapsFallbackKeysAndKeepsNewsFlag() {
        // The payload has no news flag, so the mapped value must come from previous.
        val previous = RiskConfig(newsFilter = true)
        val mapped = mapRisk(JSONObject().put("max_risk_pct", 2.5).put("max_trades_per_day", 7), previous)
        assertEquals(true, mapped.newsFilter)
        // The mapped fields are text, parsed back with parseIdNumber so they compare as numbers.
        assertEquals(2.5, parseIdNumber(mapped.riskPerTrade)!!, 1e-9)
        assertEquals(7.0, parseIdNumber(mapped.maxTrades)!!, 1e-9)
    }

    @Test
    fun tickerSplitsEntriesTransactionsAndProcesses() {
        val item = { id: String -> JSONObject().put("id", id).put("text", "t$id").put("kind", "close").put("ts", 1) }
        val (entries, txs, processes) = mapTickerLog(JSONObject()
            .put("entries", JSONArray().put(item("e1")))
            .put("transactions", JSONArray().put(item("x1")).put(item("x2")))
            .put("processes", JSONArray()))
        assertEquals(listOf("e1"), entries.map { it.id })
        // Compared as a set, so the order of transactions is not asserted.
        assertEquals(setOf("x1", "x2"), txs.map { it.id }.toSet())
        assertEquals(0, processes.size)
    }
}
