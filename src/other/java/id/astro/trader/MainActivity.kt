/*
 * Gates the app on login and then shows the tabbed main screen. Until LoginScreen's callback
 * supplies a token, only the login screen is shown. After that, a scaffold with a bottom bar hosts
 * a NavHost of five routes, and each route receives the token. Login state is kept with remember,
 * so it survives recomposition but not activity recreation, and nothing here resets it.
 */
package id.astro.trader

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import id.astro.trader.data.UserInfo
import id.astro.trader.ui.screens.DashboardScreen
import id.astro.trader.ui.screens.EvaluationScreen
import id.astro.trader.ui.screens.JournalScreen
import id.astro.trader.ui.screens.LoginScreen
import id.astro.trader.ui.screens.SettingsScreen
import id.astro.trader.ui.screens.StrategyScreen

@Composable
fun ASTRoTraderApp() {
    // A null token means logged out. The login callback sets the token, the admin flag and the
    // user together.
    var token by remember { mutableStateOf<String?>(null) }
    var isAdmin by remember { mutableStateOf(false) }
    var user by remember { mutableStateOf<UserInfo?>(null) }

    if (token == null) {
        LoginScreen { t, admin, u -> token = t; isAdmin = admin; user = u }
    } else {
        // A delegated var cannot be smart-cast, so the null check above is restated with !!.
        MainScaffold(token = token!!, isAdmin = isAdmin, user = user)
    }
}

@Composable
fun MainScaffold(token: String, isAdmin: Boolean, user: UserInfo?) {
    val navController = rememberNavController()
    // BottomNavBar gets the same controller, so its taps change the NavHost's destination.
    Scaffold(bottomBar = { BottomNavBar(navController) }) { pad ->
        Box(modifier = Modifier.padding(pad)) {
            // Route names are plain strings. Navigating to a name not registered here fails, so
            // they must match what the bar uses.
            NavHost(navController, startDestination = "dasbor") {
                composable("dasbor")    { DashboardScreen(token) }
                composable("jurnal")    { JournalScreen(token) }
                composable("evaluasi")  { EvaluationScreen(token) }
                composable("strategi")  { StrategyScreen(token) }
                // Only this route reads isAdmin and user. It needs a non-null user, or !! throws
                // when the route opens.
                composable("pengaturan"){ SettingsScreen(token, isAdmin, user!!) }
            }
        }
    }
}
