/*
 * Immutable risk settings where every field has a default, so RiskConfig() alone is a full
 * configuration.
 */
package id.astro.trader.data

/**
 * Most limits are strings, some with comma decimals like "0,01"; the USD limits and fxRate are
 * Doubles.
 */
data class RiskConfig(
    val riskPerTrade: String = "5",
    val dailyLoss: String = "30",
    val dailyTarget: String = "60",
    val dailyLossUsd: Double = 0.0,
    val dailyTargetUsd: Double = 0.0,
    val maxTrades: String = "50",
    val cooldownClose: String = "30",
    val guardReentry: String = "1",
    val lotSize: String = "0,01",
    val maxSpread: String = "1",
    val guardBreak: String = "0,4",
    val newsFilter: Boolean = false,
    val newsFilterEnabled: Boolean = false,
    val fxRate: Double = 1.0,
    val limitsInAcctCurrency: Boolean = false,
)
