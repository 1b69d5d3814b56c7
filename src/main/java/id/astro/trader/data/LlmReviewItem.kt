package id.astro.trader.data

/**
 * Hasil self-review LLM atas satu trade: kesalahan, penyebab, perubahan konkret.
 */
data class LlmReviewItem(
    val tradeId: String = "",
    val mistake: String = "",
    val cause: String = "",
    val change: String = "",   // tindakan konkret
    val date: String = "",
    val strategy: String = ""
)
