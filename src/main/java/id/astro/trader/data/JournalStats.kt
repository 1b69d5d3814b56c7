/*
 * Holds journal performance ratios that default to zero. Gson's SerializedName fills
 * recovery_factor from the JSON key "recovery" rather than the property name.
 */
package id.astro.trader.data

import com.google.gson.annotations.SerializedName

data class JournalStats(
    val profit_factor: Double = 0.0,
    val win_rate: Double = 0.0,
    val avg_rr: Double = 0.0,
    val expectancy: Double = 0.0,
    val max_dd: Double = 0.0,
    @SerializedName("recovery")
    val recovery_factor: Double = 0.0
)
