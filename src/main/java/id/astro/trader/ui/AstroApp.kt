package id.astro.trader.ui

import androidx.compose.runtime.Composable
import id.astro.trader.ui.theme.AstroTheme

/** Root composable, wrapped in the Astro theme. */
@Composable
fun AstroApp() {
    // The theme wraps the dashboard so every screen below picks up its colors.
    AstroTheme {
        DashboardScreen()
    }
}
