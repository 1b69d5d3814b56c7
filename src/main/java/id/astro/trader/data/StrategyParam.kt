/*
 * Holds one strategy parameter as a name and a string value.
 */
package id.astro.trader.data

data class StrategyParam(val name: String, val value: String)
