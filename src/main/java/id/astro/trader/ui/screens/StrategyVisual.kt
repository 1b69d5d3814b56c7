/*
 * Nine visual states for a strategy, visible only within this module.
 */
package id.astro.trader.ui.screens

internal enum class StrategyVisual {
    SCANNING,
    WAITING,
    WAITING_NEAR,
    READY,
    IN_POSITION,
    STOPPED,
    CLOSED,
    DISABLED,
    STANDBY
}
