/*
 * Credential fields plus mode and sample; all nullable, so any may be absent.
 */
package id.astro.trader.data

data class CredentialsResponse(
    val account_id: String? = null,
    val client_id: String? = null,
    val client_secret: String? = null,
    val access_token: String? = null,
    val mode: String? = null,
    val sample: Boolean? = null,
)
