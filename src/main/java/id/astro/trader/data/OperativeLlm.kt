/*
 * Three-string record of action, at and reason, each empty by default.
 */
package id.astro.trader.data

data class OperativeLlm(
    val action: String = "",
    val at: String = "",
    val reason: String = "",
)
