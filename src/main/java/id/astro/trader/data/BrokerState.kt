package id.astro.trader.data

/**
 * Snapshot status koneksi broker: status koneksi, info akun, daftar akun untuk
 * account switcher, serta pesan error bila ada.
 */
data class BrokerState(
    val loading: Boolean = false,
    val connected: Boolean = false,
    val connectedViaBot: Boolean = false,
    val error: Boolean = false,
    val broker: String = "",
    val brokerLogin: String = "",
    val isLive: Boolean = false,
    val accountId: String = "",
    val connectedAt: String = "",
    val accounts: List<BrokerAccount> = emptyList(),
    val activeAccountId: String = "",
    val selecting: Boolean = false,
    val disconnecting: Boolean = false,
    val switchError: String? = null,
    val brokerError: String? = null,
    val brokerErrorCode: String? = null
)
