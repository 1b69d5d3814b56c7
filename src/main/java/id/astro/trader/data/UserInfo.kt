/*
 * Describes a user account; license is read from the JSON key "licence".
 */
package id.astro.trader.data

import com.google.gson.annotations.SerializedName

data class UserInfo(
    val id: Int = 0,
    val email: String,
    val name: String,
    val role: String,
    @SerializedName("licence") val license: String? = null
)
