/*
 * Describes one trading strategy as an immutable value that holds its display text, live condition
 * progress and signal state, configuration, parameter specs and performance figures.
 */
package id.astro.trader.data

/**
 * backendKey is computed from name when the object is built, so "RSI" gives "rsi" unless a key is
 * passed. met and total both start at 0, and the triggers, EMA, winrate and netProfit stay null
 * when unset.
 */
data class StrategyItem(
    val name: String,
    val description: String,
    val active: Boolean = true,
    val readiness: String = "Waiting (1/3)",

    // Backend-Key & Live-Status
    val backendKey: String = name.lowercase(),
    val met: Int = 0,                                    // erfuellte Bedingungen
    val total: Int = 0,                                  // benoetigte Bedingungen
    val hasSignal: Boolean = false,
    val inPosition: Boolean = false,
    val signalSide: String = "",
    val stage: String = "",
    val indicators: List<StrategyIndicator> = emptyList(),
    val allowedSides: List<String> = emptyList(),

    // Konfiguration
    val buyTrigger: Double? = null,
    val sellTrigger: Double? = null,
    val ema: Double? = null,
    val config: List<Pair<String, String>> = emptyList(),

    // dynamische Parameter-Spezifikation
    val paramSpecs: Map<String, ParamSpec> = emptyMap(),

    // Leistung
    val winrate: Double? = null,
    val netProfit: Double? = null,
    val stars: Int = 0
)
