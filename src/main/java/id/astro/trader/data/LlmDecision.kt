package id.astro.trader.data

/**
 * Hasil keputusan LLM terakhir.
 */
data class LlmDecision(
    val action: String = "",
    val confidence: Int = 0,
    val strategy: String = "",
    val sl: Double? = null,
    val tp: Double? = null,
    val lot: Double? = null,
    val reason: String = "",
    val at: String = "",
    val validatorOk: Boolean = false
)
