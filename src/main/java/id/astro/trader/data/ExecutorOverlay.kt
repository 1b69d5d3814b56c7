package id.astro.trader.data

/**
 * Overlay executor: state, arah, skor, dan rencana level buy/sell
 * beserta rasio SL/TP dan ATR.
 */
data class ExecutorOverlay(
    val state: String = "",
    val direction: String = "",
    val score: Int? = null,
    val plannedBuy: ExecutorPlan? = null,
    val plannedSell: ExecutorPlan? = null,
    val slR: Double = 3.0,
    val tpR: Double = 9.0,
    val atr: Double = 0.0,
    val strategy: String = "",
    val strategyLabel: String = "",
)
