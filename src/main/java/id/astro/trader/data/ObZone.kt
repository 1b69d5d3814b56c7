/*
 * A low-to-high range tagged with a direction, an active flag and a start timestamp.
 */
package id.astro.trader.data

data class ObZone(
    val low: Double = 0.0,
    val high: Double = 0.0,
    val direction: String = "",
    val active: Boolean = false,
    val sinceTs: Long = 0L
)
