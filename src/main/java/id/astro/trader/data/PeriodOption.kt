/*
 * Pairs a period key with the label shown for it.
 */
package id.astro.trader.data

data class PeriodOption(val key: String, val label: String)
