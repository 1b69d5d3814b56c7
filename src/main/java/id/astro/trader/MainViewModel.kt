package id.astro.trader

import id.astro.trader.data.DashboardState

/**
 * Resets the dashboard to its default state when the account changed;
 * otherwise returns the current state unchanged.
 */
fun statusMapBase1058(accountChanged: Boolean, current: DashboardState): DashboardState {
    // When the account is unchanged, the same instance comes back as is and nothing is reset.
    if (!accountChanged) return current
    // A fresh DashboardState drops every field from the previous account, so nothing carries over.
    return DashboardState()
}

/**
 * Pick the countdown value: use server value when available,
 * otherwise fall back to the device-side value.
 */
fun chooseCandleRemainingSec1058(serverSec: Int?, deviceSec: Int): Int = serverSec ?: deviceSec

/**
 * Decrement countdown by 1, rolling over to 300 once it reaches 1 or below.
 */
fun tickCandleRemainingSec1058(current: Int): Int = if (current <= 1) 300 else current - 1

/**
 * Resolve manual disconnect power state: prefer server field if present.
 */
fun resolveManualDisconnectPower1058(hasServerValue: Boolean, serverValue: Boolean, localValue: Boolean): Boolean = if (hasServerValue) serverValue else localValue
