/*
 * Immutable gate result for one role; ok defaults to false when omitted.
 */
package id.astro.trader.data

data class SupervisorGate(
    val role: String = "",
    val ok: Boolean = false,
    val detail: String = ""
)
