/*
 * Lists the navigation tabs, each with its display title.
 */
package id.astro.trader.data

enum class NavTab(
    val title: String,
) {
    DASHBOARD("Dashboard"),
    JOURNAL("Jurnal"),
    EVALUATION("Evaluasi"),
    STRATEGY("Strategi"),
    SETTINGS("Pengaturan"),
}
