/*
 * A label and value pair, both defaulting to empty strings.
 */
package id.astro.trader.data

data class AgentDataRow(
    val label: String = "",
    val value: String = "",
)
