/*
 * Pairs a guard name with its reason; both default to empty strings.
 */
package id.astro.trader.data

data class OperativeBlockedBy(val guard: String = "", val reason: String = "")
