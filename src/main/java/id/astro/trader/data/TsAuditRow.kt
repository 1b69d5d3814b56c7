/*
 * Holds one audit row as ready-made text; pnlTs, estFull, diff and note default to "-" when not
 * given.
 */
package id.astro.trader.data

/**
 * kind defaults to SL when not given.
 */
data class TsAuditRow(
    val close: String,
    val strategy: String,
    val side: String,
    val entry: String,
    val exit: String,
    val finalStatus: String,
    val tp: String,
    val sl: String,
    val pnlTs: String = "-",
    val estFull: String = "-",
    val diff: String = "-",
    val note: String = "-",
    val kind: TsKind = TsKind.SL
)
