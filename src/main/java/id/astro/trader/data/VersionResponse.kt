/*
 * Holds the server's app name, version string, numeric code and mode.
 */
package id.astro.trader.data

data class VersionResponse(
    val app: String,
    val version: String,
    val code: Int,
    val mode: String
)
