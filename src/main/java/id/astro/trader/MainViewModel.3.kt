package id.astro.trader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.trader.data.AppPrefs
import id.astro.trader.data.AppUiState
import id.astro.trader.data.AstroApi
import id.astro.trader.data.ProfileState
import id.astro.trader.data.optNullableString
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel : ViewModel() {
    private val prefs: AppPrefs
    private val api: AstroApi

    fun login(account: String, password: String) {
        // Ignores repeat calls while a login request is still in flight.
        if (state.authLoading) return
        if (account.isBlank() || password.isBlank()) {
            state = state.copy(error = "Akun/email dan password wajib diisi.")
            return
        }
        state = state.copy(authLoading = true, error = null)
        viewModelScope.launch {
            val response = api.postJsonNoAuth("/api/v1/login", JSONObject().put("email", account.trim()).put("password", password))
            // A code of 0 or a missing body is reported as an unreachable server, before any
            // credential check.
            if (response.code == 0 || response.body == null) {
                state = state.copy(authLoading = false, error = "Tidak dapat menghubungi server.")
                return@launch
            }
            // A 401 or a blank token counts as failed credentials; the server's "detail" text is
            // shown when present.
            if (response.code == 401 || response.body.optNullableString("token").isNullOrBlank()) {
                state = state.copy(authLoading = false, error = response.body?.optNullableString("detail").orEmpty().ifBlank { "Email atau password salah." })
                return@launch
            }
            val user = response.body.optJSONObject("user")
            val mode = response.body.optNullableString("mode", "demo").orEmpty().ifBlank { "demo" }
            val role = user?.optNullableString("role", "user").orEmpty().ifBlank { "user" }
            val isAdmin = role == "admin"
            val licence = user?.optNullableString("licence").orEmpty()
            // When "license_key" is blank, the "licence" value is used as the key.
            val licenseKey = user?.optNullableString("license_key").orEmpty().ifBlank { licence }
            prefs.sessionToken = response.body.optNullableString("token").orEmpty()
            prefs.authAccount = account.trim()
            prefs.authName = user?.optNullableString("name").orEmpty()
            prefs.authEmail = user?.optNullableString("email").orEmpty()
            prefs.authLicenseKey = licenseKey
            prefs.authPlan = licence
            // Expiry starts empty at login; loadProfile fills it from "valid_until".
            prefs.authExpiry = ""
            prefs.authRole = role
            prefs.authIsAdmin = isAdmin
            state = state.copy(
                authLoading = false,
                loggedIn = true,
                token = prefs.sessionToken,
                deviceId = prefs.deviceId,
                profile = ProfileState(
                    name = prefs.authName.ifBlank { "User" },
                    email = prefs.authEmail,
                    username = licenseKey,
                    // Mode shown in upper case and with a capitalised first letter
                    role = mode.uppercase(Locale.ROOT),
                    membership = mode.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) },
                    licenseKey = licenseKey,
                    licenseExpiry = "",
                    deviceManagerId = prefs.deviceId,
                    plan = licence,
                    serverRole = role,
                    isAdmin = isAdmin,
                    photoB64 = prefs.avatarB64
                ),
                error = null
            )
            // Runs only after the new session is stored and the state is marked logged in.
            clearUserData()
            startRuntime()
        }
    }

    fun loadProfile() {
        if (!state.loggedIn) return
        viewModelScope.launch {
            // A null response leaves the profile unchanged.
            val data = api.getObject("/api/v1/settings/profile") ?: return@launch
            // A missing or blank role keeps the role already in the profile.
            val role = data.optString("role", state.profile.role).ifBlank { state.profile.role }
            val licenseKey = data.optString("license_key").ifBlank { data.optString("licence", state.profile.licenseKey) }
            // Stored key and expiry are overwritten only by non-blank values, so a sparse response
            // never erases them.
            if (licenseKey.isNotBlank()) prefs.authLicenseKey = licenseKey
            val expiry = data.optString("valid_until", "")
            if (expiry.isNotBlank()) prefs.authExpiry = expiry
            state = state.copy(profile = state.profile.copy(
                name = data.optString("name", state.profile.name).ifBlank { state.profile.name },
                email = data.optString("email", state.profile.email),
                username = licenseKey,
                licenseKey = licenseKey,
                licenseExpiry = expiry.ifBlank { state.profile.licenseExpiry },
                plan = data.optString("licence", state.profile.plan),
                serverRole = role,
                isAdmin = role == "admin"
            ))
            prefs.authRole = role
            prefs.authIsAdmin = role == "admin"
        }
    }

    fun loadBroker() {
        if (!state.loggedIn) return
        viewModelScope.launch {
            // Clears running and account info first so stale values are not shown during the
            // fetch.
            state = state.copy(broker = state.broker.copy(loading = true, running = false, accountInfo = null, error = null))
            // Status and account load concurrently; loading is cleared only after both finish.
            val statusJob = async { loadBrokerStatus(this@MainViewModel) }
            val accountJob = async { loadBrokerAccount(this@MainViewModel) }
            statusJob.await()
            accountJob.await()
            state = state.copy(broker = state.broker.copy(loading = false))
        }
    }

}
