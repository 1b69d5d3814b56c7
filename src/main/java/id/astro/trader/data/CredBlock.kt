package id.astro.trader.data

// Blok kredensial broker tersimpan beserta flag [hasData].
data class CredBlock(
    val clientId: String = "",
    val clientSecret: String = "",
    val accessToken: String = "",
    val refreshToken: String = "",
    val accountId: String = "",
    val hasData: Boolean = false
)
