/*
 * Declares a fixed set of three values, in order: RISK, STRATEGY, BACKTEST.
 */
package id.astro.trader.data

enum class MainTab { RISK, STRATEGY, BACKTEST }
