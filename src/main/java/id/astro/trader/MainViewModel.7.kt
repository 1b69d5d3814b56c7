package id.astro.trader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.trader.data.AppPrefs
import id.astro.trader.data.AstroApi
import id.astro.trader.data.CredBlock
import id.astro.trader.data.CredentialsState
import id.astro.trader.data.NavTab
import id.astro.trader.data.ProfileState
import id.astro.trader.data.optNullableString
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel(
    private val prefs: AppPrefs,
    private val api: AstroApi
) : ViewModel() {
    private var runtimeStarted = false
    private var pollJob: Job? = null
    private var statusPolling = false
    private var strategiesPolling = false

    fun refreshCtraderNow() {
        if (!getState().loggedIn) return
        ensurePolling()
        viewModelScope.launch {
            refreshStatusOnly(force = true)
            loadBrokerStatus()
        }
    }

    private fun parseCredBlock(obj: JSONObject?): CredBlock {
        if (obj == null) return CredBlock()
        return CredBlock(
            clientId = obj.optNullableString("client_id"),
            clientSecret = obj.optNullableString("client_secret"),
            accessToken = obj.optNullableString("access_token"),
            refreshToken = obj.optNullableString("refresh_token"),
            accountId = obj.optNullableString("account_id"),
            configured = listOf("client_id", "client_secret", "access_token", "account_id")
                .any { !obj.optNullableString(it).isNullOrBlank() }
        )
    }

    fun loadCredentials() {
        // Only admins load credentials, and a load already in progress blocks a second one.
        if (!getState().profile.isAdmin || getState().credentials.loading) return
        viewModelScope.launch {
            setState(getState().copy(credentials = getState().credentials.copy(loading = true)))
            val result = api.getObject("/api/v1/credentials")
            if (result != null) {
                // The response is parsed into the demo block only; live stays empty and the
                // selected mode resets to "demo".
                setState(
                    getState().copy(
                        credentials = CredentialsState(
                            loading = false,
                            loaded = true,
                            selectedMode = "demo",
                            demo = parseCredBlock(result),
                            live = CredBlock()
                        )
                    )
                )
            } else {
                // On failure only loading, message and success change, so previously loaded blocks
                // stay visible.
                setState(getState().copy(credentials = getState().credentials.copy(loading = false, message = "Tidak dapat memuat kredensial.", success = false)))
            }
        }
    }

    fun setCredTab(tab: String) {
        if (tab != "demo" && tab != "live") return
        setState(getState().copy(credTab = tab))
    }

    fun setCredEditing(editing: Boolean) {
        setState(getState().copy(credEditing = editing))
    }

    fun saveCredentials(mode: String, block: CredBlock) {
        // The saving flag stops a second submit while a post is still pending.
        if (getState().credentials.saving) return
        viewModelScope.launch {
            setState(getState().copy(credentials = getState().credentials.copy(saving = true)))
            // org.json's put with a null value drops the key, so null fields are left out of the
            // body.
            val body = JSONObject().apply {
                put("account_id", block.accountId)
                put("client_id", block.clientId)
                put("client_secret", block.clientSecret)
                put("access_token", block.accessToken)
            }
            val result = api.postJson("/api/v1/credentials", body)
            // Only an explicit ok=true counts as success; a null result or a missing or false ok
            // goes to the error branch.
            if (result?.optBoolean("ok") == true) {
                setState(
                    getState().copy(
                        credentials = getState().credentials.copy(
                            saving = false,
                            message = result.optString("msg", "Credentials saved."),
                            success = true
                        ),
                        credEditing = false
                    )
                )
                showMessage(result.optString("msg", "Credentials saved."))
                // Reloads so the form shows what the server now holds.
                loadCredentials()
            } else {
                // The message comes from error, then detail, then the fixed text.
                val msg = result?.optString("error").orEmpty().ifBlank {
                    result?.optString("detail").orEmpty()
                }.ifBlank { "Gagal menyimpan kredensial." }
                setState(getState().copy(credentials = getState().credentials.copy(saving = false, message = msg, success = false)))
                showMessage(msg)
            }
        }
    }

    fun detectBrokerAccount(mode: String, block: CredBlock, onDetected: ((String?) -> Unit)? = null) {
        // Deteksi Account ID belum didukung; hanya tampilkan pesan ke user.
        val msg = "Deteksi Account ID belum tersedia di server baru."
        setState(
            getState().copy(
                credentials = getState().credentials.copy(
                    message = msg,
                    success = false
                )
            )
        )
        showMessage(msg)
    }

    fun resetCredentials(mode: String) {
        // Reset goes through the normal save path with an empty block.
        saveCredentials(mode, CredBlock())
    }

    fun logout() {
        // Polling stops before auth is cleared so no poll runs without a token.
        pollJob?.cancel()
        pollJob = null
        statusPolling = false
        strategiesPolling = false
        prefs.clearAuth()
        // Cleared so the next login starts the runtime again.
        runtimeStarted = false
        clearUserData()
        setState(
            getState().copy(
                loggedIn = false,
                user = null,
                token = "",
                profile = ProfileState(deviceId = prefs.deviceId)
            )
        )
    }

    fun setLockscreenEnabled(enabled: Boolean) {
        // Turning the lock on needs a stored PIN; turning it off never does.
        if (enabled && prefs.authPin.isNullOrBlank()) {
            showMessage("Atur PIN dulu lewat Ubah Sandi.")
            return
        }
        prefs.lockscreenEnabled = enabled
        setState(getState().copy(lockscreenEnabled = enabled))
    }

    /**
     * A blank input or no stored PIN always fails, so two blanks never match.
     */
    fun verifyPin(pin: String): Boolean = pin.isNotBlank() && !prefs.authPin.isNullOrBlank() && pin == prefs.authPin

    fun changePassword(oldPass: String, newPass: String, newPin: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            runChangePassword(
                oldPass = oldPass,
                newPass = newPass,
                pin = newPin,
                onDone = onResult,
                vm = this@MainViewModel
            )
        }
    }

    fun uploadAvatar(base64: String) {
        // Nyimpan foto profil lokal (di perangkat ini).
        prefs.avatarB64 = base64
        setState(getState().copy(profile = getState().profile.copy(avatarB64 = base64)))
        showMessage("Foto profil disimpan di perangkat ini.")
    }

    fun selectTab(tab: NavTab) {
        // Read before the state update so runSelectTab receives the tab being left.
        val prev = getState().selectedTab
        setState(getState().copy(selectedTab = tab, drawerOpen = false))
        viewModelScope.launch {
            runSelectTab(tab = tab, previousTab = prev, vm = this@MainViewModel)
        }
    }

    fun refreshSilently() {
        refreshAll(showToast = false)
    }

    fun refreshNow() {
        refreshAll(showToast = true)
    }

}
