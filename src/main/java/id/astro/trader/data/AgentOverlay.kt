/*
 * Holds one snapshot of price, bid, ask, atrM5 and spread together with nested regime, technical,
 * news, volatility, probability, supervisor, executor and evaluator overlays. Every field has a
 * default, so it can be built without arguments.
 */
package id.astro.trader.data

data class AgentOverlay(
    val price: Double = 0.0,
    val bid: Double = 0.0,
    val ask: Double = 0.0,
    val atrM5: Double = 0.0,
    val spread: Double = 0.0,
    val regime: RegimeOverlay = RegimeOverlay(),
    val technical: TechnicalOverlay = TechnicalOverlay(),
    val news: NewsOverlay = NewsOverlay(),
    val volatility: VolatilityOverlay = VolatilityOverlay(),
    val probability: ProbabilityOverlay = ProbabilityOverlay(),
    val supervisor: SupervisorOverlay = SupervisorOverlay(),
    val executor: ExecutorOverlay = ExecutorOverlay(),
    val evaluator: EvaluatorOverlay = EvaluatorOverlay(),
)
