/*
 * Holds evaluation rows for one tab and period, plus a sample flag.
 */
package id.astro.trader.data

data class EvaluationResponse(
    val tab: String = "hour",
    val period: String = "today",
    val rows: List<EvalRow> = emptyList(),
    val sample: Boolean? = null,
)
