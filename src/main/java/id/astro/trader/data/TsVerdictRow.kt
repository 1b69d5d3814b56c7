/*
 * Holds one verdict record; every field has a default, text empty and the three R values null.
 */
package id.astro.trader.data

data class TsVerdictRow(
    val positionId: String = "",
    val tradeId: String = "",
    val side: String = "",
    val exitTime: String = "",
    val exitReason: String = "",
    val actualR: Double? = null,
    val counterfactualR: Double? = null,
    val rLostOrSaved: Double? = null,
    val verdict: String = "",
    val detail: String = "",
)
