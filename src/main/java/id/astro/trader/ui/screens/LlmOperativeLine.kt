/*
 * Immutable pairing of a text line with a flag marking it green.
 */
package id.astro.trader.ui.screens

data class LlmOperativeLine(val text: String, val isGreen: Boolean)
