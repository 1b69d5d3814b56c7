package id.astro.trader

import androidx.lifecycle.ViewModel
import id.astro.trader.data.AstroApi
import id.astro.trader.data.BrokerAccount
import id.astro.trader.data.BrokerErrors
import id.astro.trader.data.normalizeCurrencyCode
import id.astro.trader.data.optNullableString
import id.astro.trader.data.optNullableStringOrNull
import org.json.JSONArray

class MainViewModel : ViewModel() {

    private val api = AstroApi()

    suspend fun loadBrokerStatus() {
        val json = api.getObject("/api/v1/status") ?: run {
            // Status unavailable: drop any broker error shown before.
            state = state.copy(
                broker = state.broker.copy(
                    hasError = false,
                    error = null,
                    errorCode = null
                )
            )
            return
        }
        val connected = json.optBoolean("connected", false)
        val brokerAccount = json.optJSONObject("broker_account")
        // Account id lookup order is account_id, then accountId, then broker_account.account_id;
        // blank values are skipped, and the result is "" when none is set.
        val accountId = json.optNullableString("account_id")
            ?.takeIf { it.isNotBlank() }
            ?: json.optNullableString("accountId")
                ?.takeIf { it.isNotBlank() }
            ?: brokerAccount?.optNullableString("account_id").orEmpty()
        val connectedAt = json.optNullableString("connected_at")
            ?.takeIf { it.isNotBlank() }
            ?: brokerAccount?.optNullableString("connected_at").orEmpty()
        val brokerName = json.optNullableString("broker")
            ?.takeIf { it.isNotBlank() }
            ?: brokerAccount?.optNullableString("broker").orEmpty()
        // Login lookup order is broker_login, then login, then broker_account.login; the result is
        // "" when none is set.
        val brokerLogin = json.optNullableString("broker_login")
            ?.takeIf { it.isNotBlank() }
            ?: json.optNullableString("login").orEmpty()
                .takeIf { it.isNotBlank() }
            ?: brokerAccount?.optNullableString("login").orEmpty()
        val brokerError = json.optNullableString("broker_error")
        val brokerErrorCode = json.optNullableStringOrNull("broker_error_code")
        // With no error message, hasError ends up false, but any server error code is still
        // stored.
        val (resolvedError, resolvedCode) = if (brokerError.isNullOrBlank()) {
            null to brokerErrorCode
        } else {
            val (friendly, detected) = BrokerErrors.describe(brokerError)
            // An error code sent by the server takes precedence over the one BrokerErrors detects
            // from the message text.
            friendly to (if (brokerErrorCode != null) brokerErrorCode else detected)
        }
        // isLive comes from is_live when present; otherwise it is true only when mode equals
        // "live", ignoring case. A missing mode counts as "demo".
        state = state.copy(
            broker = state.broker.copy(
                isConnected = connected,
                isConnecting = false,
                hasError = resolvedError != null,
                accountId = accountId,
                connectedAt = connectedAt,
                account = brokerName,
                status = brokerLogin,
                isLive = json.optBoolean(
                    "is_live",
                    json.optNullableString("mode", "demo").equals("live", ignoreCase = true)
                ),
                error = resolvedError,
                errorCode = resolvedCode,
                // Keep the current selection when the status names no account.
                activeAccountId = if (accountId.isBlank()) state.broker.activeAccountId else accountId
            ),
            profile = state.profile.copy(connected = connected)
        )
    }

    suspend fun loadBrokerAccounts() {
        // A failed fetch empties the list instead of keeping accounts that may be outdated.
        val json = api.getObject("/api/v1/broker/accounts") ?: run {
            state = state.copy(
                broker = state.broker.copy(accounts = emptyList())
            )
            return
        }
        val accountsArray = json.optJSONArray("accounts") ?: JSONArray()
        val accounts = ArrayList<BrokerAccount>(accountsArray.length())
        for (index in 0 until accountsArray.length()) {
            // Entries that are not JSON objects are skipped.
            val item = accountsArray.optJSONObject(index) ?: continue
            val brokerAccountId = item.optNullableString("account_id")
                ?.takeIf { it.isNotBlank() }
                ?: item.optNullableString("id")
                    ?.takeIf { it.isNotBlank() }
                    .orEmpty()
            // An account needs an id from account_id or id. Rows without one are dropped, so no
            // stored account has a blank id.
            if (brokerAccountId.isBlank()) continue
            // Login falls back to the account id. Balance, equity and leverage stay null when
            // missing or JSON null, instead of becoming 0.
            accounts.add(
                BrokerAccount(
                    accountId = brokerAccountId,
                    login = item.optNullableString("login")?.takeIf { it.isNotBlank() } ?: brokerAccountId,
                    isLive = item.optBoolean("is_live", false),
                    balance = item.takeIf { it.has("balance") && !it.isNull("balance") }?.optDouble("balance"),
                    equity = item.takeIf { it.has("equity") && !it.isNull("equity") }?.optDouble("equity"),
                    currency = item.optNullableString("currency").normalizeCurrencyCode(),
                    stale = item.optBoolean("stale", false),
                    broker = item.optNullableString("broker"),
                    leverage = item.takeIf { it.has("leverage") && !it.isNull("leverage") }?.optInt("leverage")
                )
            )
        }
        state = state.copy(broker = state.broker.copy(accounts = accounts))
    }

}
