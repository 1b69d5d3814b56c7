/*
 * Carries a user's name and email, an optional licence and mode, and a role that defaults to
 * "user".
 */
package id.astro.trader.data

data class ProfileResponse(
    val name:    String,
    val email:   String,
    val licence: String? = null,
    val role:    String  = "user",
    val mode:    String? = null
)
