/*
 * Holds one agent's name, role, optional verdict, color and optional mark.
 */
package id.astro.trader.data

data class AgentStatus(
    val name: String,
    val role: String,
    val verdict: String?,
    val color: String,
    val mark: String? = null,
)
