/*
 * Nullable min, max and step plus a type string; the numbers default to null.
 */
package id.astro.trader.data

data class ParamSpec(
    val min: Double? = null,
    val max: Double? = null,
    val step: Double? = null,
    val type: String = "",
)
