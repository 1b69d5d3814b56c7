/*
 * Immutable profile snapshot in which every field has a default, so an empty instance means a
 * blank profile with "No License", DEMO mode and role "user".
 */
package id.astro.trader.data

/**
 * As a data class, it is updated with copy(), and equality compares all fifteen fields.
 */
data class ProfileState(
    val name: String = "",
    val email: String = "",
    val license: String = "No License",
    val mode: String = "DEMO",
    val accountType: String = "Live",
    val licenseKey: String = "",
    val licenseExpiry: String = "",
    val deviceId: String = "",
    val plan: String = "",
    val role: String = "user",
    val isAdmin: Boolean = false,
    val ctraderConnected: Boolean = false,
    val ctraderAccountId: String = "",
    val ctraderBroker: String = "",
    val avatarB64: String = ""
)
