/*
 * Carries a login reply. access_token is read from the JSON key "token", and token_type may be
 * null.
 */
package id.astro.trader.data

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("token")
    val access_token: String,
    @SerializedName("token_type")
    val token_type: String? = null,
    val user: UserInfo
)
