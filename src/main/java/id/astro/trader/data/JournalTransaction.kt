/*
 * Records one money movement; every property is required because none has a default.
 */
package id.astro.trader.data

data class JournalTransaction(
    val id: String,
    val type: String,
    val amount: Double,
    val currency: String,
    val date: String,
    val note: String,
    val timestamp: String
)
