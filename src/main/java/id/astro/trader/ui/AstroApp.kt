package id.astro.trader.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import id.astro.trader.MainViewModel
import id.astro.trader.data.NavTab
import id.astro.trader.ui.screens.EvaluationScreen
import id.astro.trader.ui.screens.JournalScreen
import id.astro.trader.ui.screens.LoginScreen
import id.astro.trader.ui.screens.StrategyScreen
import id.astro.trader.ui.theme.AstroColors
import id.astro.trader.ui.theme.AstroTheme

/** Root composable, wrapped in the Astro theme. */
@Composable
fun AstroApp(vm: MainViewModel) {
    val state = vm.state
    // The theme wraps every screen so each picks up its colors.
    AstroTheme {
        if (!state.loggedIn) {
            LoginScreen(state.deviceId, state.authLoading, state.authError, loginAction(vm))
            return@AstroTheme
        }
        Scaffold(
            containerColor = AstroColors.Bg,
            bottomBar = { BottomNavBar(state.selectedTab, ComposableSingletonsAstroAppKt_5_8_1_2_1(vm)) },
        ) { pad ->
            Box(Modifier.padding(pad)) {
                when (state.selectedTab) {
                    NavTab.JOURNAL -> JournalScreen(state.journal, state.periodLoading, vm::selectPeriod)
                    NavTab.EVALUATION -> EvaluationScreen(
                        state.evaluation, state.periodLoading, vm::selectPeriod,
                        vm::proposalAction, setAutoLearnAction(vm), clearEvalActionMessageAction(vm),
                    )
                    NavTab.STRATEGY -> StrategyScreen(
                        strategies = state.strategies, risk = state.risk, currency = state.dashboard.currency, news = state.news,
                        backtest = state.backtest, running = state.backtestRunning, result = state.backtestResult, error = state.backtestError,
                        onSaveRisk = saveRiskAction(vm), onResetRisk = resetRiskAction(vm),
                        onToggleNews = toggleNewsFilterAction(vm), onRunBacktest = runBacktestAction(vm),
                        metrics = state.engineMetrics, aiEnabled = state.dashboard.aiEnabled, onToggleAi = toggleAiModeAction(vm),
                        engineMode = state.dashboard.engineMode, tradesToday = state.dashboard.tradesToday,
                        maxTradesPerDay = state.dashboard.maxTradesPerDay, newsMonitoredCount = state.dashboard.newsMonitoredCount,
                        brokerUtcOffsetMin = state.dashboard.brokerUtcOffsetMin,
                    )
                    else -> {}
                }
            }
        }
    }
}
