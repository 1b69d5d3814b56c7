package id.astro.trader.data

// Request body untuk credentials
data class CredentialsRequest(
    val client_id: String? = null,
    val client_secret: String? = null,
    val access_token: String? = null,
    val account_id: String? = null,
)
