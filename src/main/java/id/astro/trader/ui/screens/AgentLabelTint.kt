package id.astro.trader.ui.screens

/**
 * Colour category for an agent label; ModalLlmVerdict.mainTint holds one of these.
 */
enum class AgentLabelTint { BUY, SELL, EXECUTE, NEUTRAL }
