package id.astro.trader.data

/**
 * Akun broker yang ter-link: id/login, Live/Demo, Balance/Equity/Currency
 * (balance/equity nullable), penanda stale, nama broker dan leverage.
 */
data class BrokerAccount(
    val accountId: String = "",
    val brokerLogin: String = "",
    val isLive: Boolean = false,
    val balance: Double? = null,
    val equity: Double? = null,
    val currency: String = "USD",
    val stale: Boolean = false,
    val broker: String = "",
    val leverage: Int? = null,
)
