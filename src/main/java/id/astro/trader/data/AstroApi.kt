/*
 * Sends JSON requests to the server whose address is read from prefs on every call, so changes to
 * the URL or session token apply to the next request. Almost every request goes through call,
 * which uses targetUrl to rewrite the path, adds auth headers and runs the request synchronously.
 * The public suspend methods move that work to Dispatchers.IO and turn exceptions into null or
 * PostResult(0, null). A 401 on a non-broker path fires onUnauthorized in execute, getText,
 * getObjectResult and postJsonResult, but not in postJsonNoAuth; pingVersion and testServer skip
 * call and send no auth headers.
 */
package id.astro.trader.data

import android.os.Build
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class AstroApi(private val prefs: AppPrefs) {
    // Dipanggil saat server membalas 401 di luar jalur broker.
    var onUnauthorized: (() -> Unit)? = null
    // DNS di-resolve lewat AstroDns, bukan resolver default sistem.
    private val client = OkHttpClient.Builder()
        .dns(AstroDns)
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // Client dengan read timeout lebih longgar untuk [getJournalObject].
    private val journalClient = client.newBuilder()
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the stored value unchanged, without the trimming and scheme defaulting that cleanUrl
     * applies to request URLs.
     */
    val baseUrl: String get() = prefs.serverUrl

    suspend fun getObject(path: String): JSONObject? = withContext(Dispatchers.IO) {
        // Network errors, non-2xx codes, 401s, an empty body and non-object JSON all collapse to
        // null, so callers cannot tell them apart.
        runCatching { execute(path, "GET") }.getOrNull()
    }

    // Pakai client ber-timeout lebih panjang.
    suspend fun getJournalObject(path: String): JSONObject? = withContext(Dispatchers.IO) {
        runCatching { execute(path, "GET", httpClient = journalClient) }.getOrNull()
    }

    suspend fun getText(path: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            call(path, "GET").use { response ->
                if (response.code == 401) {
                    // Broker paths return null on 401 without notifying the listener, the same as
                    // execute.
                    if (!isBrokerPath(path)) onUnauthorized?.invoke()
                    return@runCatching null
                }
                if (!response.isSuccessful) return@runCatching null
                response.body?.string()
            }
        }.getOrNull()
    }

    // GET dengan status HTTP (0 = tak terjangkau).
    suspend fun getObjectResult(path: String): PostResult = withContext(Dispatchers.IO) {
        runCatching {
            call(path, "GET").use { response ->
                if (response.code == 401 && !isBrokerPath(path)) onUnauthorized?.invoke()
                // A blank body becomes null, and a body that is not a JSON object also yields a
                // null body, but the real status code is still returned.
                val raw = response.body?.string()?.takeIf { it.isNotBlank() }
                PostResult(response.code, raw?.let { runCatching { JSONObject(it) }.getOrNull() })
            }
        }.getOrElse { PostResult(0, null) }
    }

    suspend fun postJson(path: String, body: JSONObject): JSONObject? = withContext(Dispatchers.IO) {
        runCatching { execute(path, "POST", body.toString()) }.getOrNull()
    }

    suspend fun postJson(path: String, body: String): JSONObject? = withContext(Dispatchers.IO) {
        runCatching { execute(path, "POST", body) }.getOrNull()
    }

    // Kode HTTP + body hasil request; kode 0 = server tak terjangkau.
    data class PostResult(val code: Int, val body: JSONObject?)

    // POST yang tidak memicu [onUnauthorized] saat 401.
    suspend fun postJsonNoAuth(path: String, body: JSONObject): PostResult = withContext(Dispatchers.IO) {
        runCatching {
            call(path, "POST", body.toString()).use { response ->
                val raw = response.body?.string()?.takeIf { it.isNotBlank() }
                PostResult(response.code, raw?.let { runCatching { JSONObject(it) }.getOrNull() })
            }
        }.getOrElse { PostResult(0, null) }
    }

    // Seperti [postJsonNoAuth], tapi 401 di luar jalur broker memicu [onUnauthorized]
    // dan dikembalikan sebagai PostResult(401, null). Bearer ditambahkan oleh [call].
    suspend fun postJsonResult(path: String, body: JSONObject): PostResult = withContext(Dispatchers.IO) {
        runCatching {
            call(path, "POST", body.toString()).use { response ->
                if (response.code == 401) {
                    if (!isBrokerPath(path)) onUnauthorized?.invoke()
                    // On 401 the response body is dropped even if the server sent one.
                    return@use PostResult(401, null)
                }
                val raw = response.body?.string()?.takeIf { it.isNotBlank() }
                PostResult(response.code, raw?.let { runCatching { JSONObject(it) }.getOrNull() })
            }
        }.getOrElse { PostResult(0, null) }
    }

    // Balik durasi ping (ms) ke /api/v1/version kalau respons sukses, atau null kalau gagal.
    suspend fun pingVersion(): Long? =
        withContext(Dispatchers.IO) {
            runCatching {
                // The timing covers connecting, the response headers and reading the full body.
                val started = System.currentTimeMillis()
                val req = Request.Builder()
                    .url("${cleanUrl(prefs.serverUrl)}/api/v1/version")
                    .header("Accept", "application/json")
                    .build()
                client.newCall(req).execute().use { response ->
                    if (!response.isSuccessful) return@runCatching null
                    response.body?.string()  // body dibaca habis sebelum durasi dihitung
                    System.currentTimeMillis() - started
                }
            }.getOrNull()
        }

    suspend fun testServer(url: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url("${cleanUrl(url)}/api/v1/status")
                .header("Accept", "application/json")
                .build()
            // Only 2xx counts as reachable; any exception, including a malformed URL, gives false.
            client.newCall(req).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    private fun execute(path: String, method: String, body: String? = null, httpClient: OkHttpClient = client): JSONObject? {
        call(path, method, body, httpClient).use { response ->
            if (response.code == 401) {
                // 401 di jalur broker tidak memicu logout.
                if (!isBrokerPath(path)) onUnauthorized?.invoke()
                return null
            }
            if (!response.isSuccessful) return null
            val text = response.body?.string() ?: return null
            // Throws if the text is not a JSON object; the runCatching in the public caller turns
            // that into null.
            return JSONObject(text)
        }
    }

    private fun call(path: String, method: String, body: String? = null, httpClient: OkHttpClient = client): Response {
        val builder = Request.Builder()
            .url(targetUrl(path))
            .header("Accept", "application/json")
            .header("User-Agent", "ASTRoTrader-Native/${Build.VERSION.RELEASE}")

        // The device and platform headers are only sent together with a non-blank bearer token, so
        // anonymous requests carry none of the three.
        prefs.sessionToken.takeIf { it.isNotBlank() }?.let { token ->
            builder.header("Authorization", "Bearer $token")
            builder.header("X-Device-Id", prefs.deviceId)
            builder.header("X-Platform", "android")
        }

        if (method == "POST") {
            val json = "application/json; charset=utf-8".toMediaType()
            // A POST with no body sends an empty JSON object; any method other than "POST" is sent
            // as a GET.
            builder.post((body ?: "{}").toRequestBody(json))
        }

        return httpClient.newCall(builder.build()).execute()
    }

    // Jalur broker (/api/v1/broker/... atau /api/broker/...), juga di bawah subpath `/w/<slug>`.
    private fun isBrokerPath(path: String): Boolean {
        // For example "/w/acme/api/broker/x" becomes "/api/broker/x". A bare "/w/acme" with no
        // further slash becomes "/".
        val p = if (path.startsWith("/w/")) {
            "/" + path.removePrefix("/w/").substringAfter('/', "")
        } else {
            path
        }
        return p.startsWith("/api/v1/broker/") || p.startsWith("/api/broker/")
    }

    private fun targetUrl(path: String): String {
        // An absolute URL is used as is, skipping the base and path rewriting; it never counts as
        // a broker path because it does not begin with "/".
        if (path.startsWith("http")) return path

        val base = cleanUrl(prefs.serverUrl)
        val unprefixedPath = when {
            path.startsWith("/w/") ->
                "/" + path.removePrefix("/w/").substringAfter('/', "")
            else -> path
        }
        // For example "/w/acme/api/v2/orders" becomes "/api/v1/orders", and "/api/broker/x"
        // becomes "/api/v1/broker/x". Paths outside "/api/" are left unchanged.
        val normalized = when {
            unprefixedPath.startsWith("/api/v2/") -> "/api/v1/" + unprefixedPath.removePrefix("/api/v2/")
            unprefixedPath.startsWith("/api/") && !unprefixedPath.startsWith("/api/v1/") -> "/api/v1" + unprefixedPath.removePrefix("/api")
            else -> unprefixedPath
        }
        return base + normalized
    }

    private fun cleanUrl(url: String): String {
        val raw = url.trim().trimEnd('/').ifBlank { "https://api.example" }
        return if (raw.startsWith("http://") || raw.startsWith("https://")) raw else "http://$raw"
    }
}
