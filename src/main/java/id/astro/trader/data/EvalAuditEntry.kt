/*
 * One audit record made of eight text fields, each defaulting to empty so it can be built with no
 * arguments.
 */
package id.astro.trader.data

data class EvalAuditEntry(
    val ts: String = "",
    val kind: String = "",
    val proposalId: String = "",
    val param: String = "",
    val oldValue: String = "",
    val newValue: String = "",
    val reason: String = "",
    val source: String = ""
)
