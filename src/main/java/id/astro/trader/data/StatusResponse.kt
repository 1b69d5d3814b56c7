/*
 * Models the account status payload with equity, daily profit and loss-limit use, deposit and
 * withdrawal totals, ask and bid prices, the connection flag, the mode and agent states, plus
 * optional times, position, ticker and sample flag.
 */
package id.astro.trader.data

import com.google.gson.annotations.SerializedName

/**
 * Gson reads the four daily profit and loss-limit values from the JSON keys pnl_today, pnl_pct,
 * loss_limit_used and loss_limit, and reads every other property from a key spelled like its name.
 */
data class StatusResponse(
    val equity:           Double,
    @SerializedName("pnl_today")          val daily_pl:    Double,
    @SerializedName("pnl_pct")            val daily_pl_pct: Double,
    @SerializedName("loss_limit_used")    val daily_loss_used: Double,
    @SerializedName("loss_limit")         val daily_loss_limit: Double,
    val net:              Double,
    val deposit:          Double,
    val withdraw:         Double,
    val ask:              Double,
    val bid:              Double,
    val connected:        Boolean,
    val mode:             String,
    val agents:           List<AgentStatus>,
    val server_time:      String?  = null,
    val broker_time:      String?  = null,
    val day_active:       String?  = null,
    val positions:        PositionInfo? = null,
    val ticker:           List<TickerEntry>? = null,
    val has_position:     Boolean  = false,
    val sample:           Boolean? = null
)
