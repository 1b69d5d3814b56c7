/*
 * Named indicator with a text value and ok flag; all three fields are required.
 */
package id.astro.trader.data

data class StrategyIndicator(val name: String, val ok: Boolean, val value: String)
