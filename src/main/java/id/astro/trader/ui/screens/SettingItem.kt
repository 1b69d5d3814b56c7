package id.astro.trader.ui.screens

/**
 * adminOnly defaults to false, so entries must opt in to admin restriction.
 */
private data class SettingItem(
    val title: String,
    val subtitle: String?,
    val icon: String,
    val adminOnly: Boolean = false,
)
