/*
 * One evaluation row: nullable descriptive fields identify the hour, session, event or position,
 * while the stats fields are non-null numbers defaulting to zero.
 */
package id.astro.trader.data

data class EvalRow(
    val hour: String? = null,
    val session: String? = null,
    val date: String? = null,
    val day: String? = null,
    val time: String? = null,
    val event: String? = null,
    val position: Long? = null,
    val detail: String? = null,
    // Stats fields
    val trades: Int = 0,
    val win_rate: Double = 0.0,
    val pnl: Double = 0.0,
    val duration_min: Int = 0,
    val max_loss: Double = 0.0,
    val profit_factor: Double = 0.0,
    val max_dd: Double = 0.0,
)
