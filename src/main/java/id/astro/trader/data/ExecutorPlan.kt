package id.astro.trader.data

/** 1 rencana level (entry/SL/TP), per arah (buy/sell). */
data class ExecutorPlan(
    val entry: Double = 0.0,
    val sl: Double = 0.0,
    val tp: Double = 0.0,
)
