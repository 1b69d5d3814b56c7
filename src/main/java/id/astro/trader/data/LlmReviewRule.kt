package id.astro.trader.data

/**
 * Aturan yang diturunkan dari pola kesalahan berulang.
 */
data class LlmReviewRule(
    val change: String = "",   // perubahan konkret
    val tradeId: String = "",  // bukti trade asal
    val mistake: String = "",
    val repeats: Int = 0
)
