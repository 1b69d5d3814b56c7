/*
 * Builds the whole app screen from the view model's state. The order is: the login screen until
 * signed in, then the PIN lock screen while locked, then a tabbed scaffold with the chart overlay
 * and dialogs drawn over it. AstroApp owns the lock flag, which rememberSaveable keeps across
 * recreation. The flag is set at launch, set again when the app comes back after being away long
 * enough, and cleared only through Root's unlock callback after a correct PIN. One-off work runs
 * in effects: watching notification results, tracking lifecycle events and opening the cTrader
 * auth URL. A message bar floats over every screen, including login and lock.
 */
package id.astro.trader.ui

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import id.astro.trader.MainViewModel
import id.astro.trader.data.NavTab
import id.astro.trader.data.NotifPermission
import id.astro.trader.ui.components.CandleChartOverlay
import id.astro.trader.ui.components.ClosePositionDialog
import id.astro.trader.ui.components.NewsAlertWatcher
import id.astro.trader.ui.screens.DashboardScreen
import id.astro.trader.ui.screens.EvaluationScreen
import id.astro.trader.ui.screens.JournalScreen
import id.astro.trader.ui.screens.LockScreen
import id.astro.trader.ui.screens.LoginScreen
import id.astro.trader.ui.screens.SettingsScreen
import id.astro.trader.ui.screens.StrategyScreen
import id.astro.trader.ui.theme.AstroColors
import id.astro.trader.ui.theme.AstroTheme

/** Root composable, wrapped in the Astro theme. */
@Composable
fun AstroApp(vm: MainViewModel) {
    val state = vm.state
    val context = LocalContext.current
    // Kunci PIN berlaku saat aplikasi dibuka dengan sesi tersimpan.
    var locked by rememberSaveable { mutableStateOf(state.loggedIn && state.lockscreenEnabled) }
    // Keyed on vm, so this runs once for the life of this view model and is cancelled and
    // restarted only if a different view model instance is passed in.
    LaunchedEffect(vm) { watchNotifResults(vm) }
    // Kunci lagi setelah aplikasi ditinggal sedikitnya lockscreenTimeoutMinutes menit.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Lives inside the effect, so it resets when the lifecycle owner changes. It stays null
        // until the first ON_STOP, so an ON_START before any stop counts as zero time away.
        var stoppedAt: Long? = null
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stoppedAt = SystemClock.elapsedRealtime()
            if (event == Lifecycle.Event.ON_START) {
                // elapsedRealtime keeps counting while the device sleeps, so time with the screen
                // off counts as time away.
                val away = stoppedAt?.let { SystemClock.elapsedRealtime() - it } ?: 0L
                // Reads vm.state and vm.prefs at event time rather than the captured state,
                // because the observer outlives the composition it was created in. Example: a
                // timeout of 5 gives 300000 ms, so 4 minutes away leaves the app open and 6
                // minutes locks it.
                if (vm.state.loggedIn && vm.state.lockscreenEnabled && away >= vm.prefs.lockscreenTimeoutMinutes * 60_000L) locked = true
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect's last expression is its dispose result, which detaches the observer when the
        // owner changes or this leaves composition.
        RemoveObserverOnDispose(lifecycleOwner, observer)
    }
    // URL otorisasi cTrader dibuka di browser, lalu dikosongkan.
    LaunchedEffect(state.ctraderAuthUrl) {
        // Clearing the URL after launching the browser keeps recompositions from reopening it. A
        // later non-null URL changes the key again and opens once more.
        state.ctraderAuthUrl?.let {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
            vm.clearCtraderAuthUrl()
        }
    }
    // The theme wraps every screen so each picks up its colors.
    AstroTheme {
        Box(Modifier.fillMaxSize()) {
            // Root only reads the lock flag; its callback is the only place it is cleared.
            Root(vm, locked) { locked = false }
            // Drawn after Root in the same Box, so the message sits above whichever screen Root
            // shows, even login or lock.
            state.message?.let { MessageBar(it, Modifier.align(Alignment.BottomCenter), vm::clearMessage) }
        }
    }
}

/**
 * Chooses what to show, in priority order. Login and lock each return early, so while either is
 * shown, no tabs, chart overlay or dialogs are composed.
 */
@Composable
private fun Root(vm: MainViewModel, locked: Boolean, onUnlocked: () -> Unit) {
    val state = vm.state
    if (!state.loggedIn) {
        LoginScreen(state.deviceId, state.authLoading, state.authError, loginAction(vm))
        return
    }
    if (locked) {
        // Unlocks only when verifyPin returns true; `also` still hands the Boolean back to
        // LockScreen, so it can react to a wrong PIN.
        LockScreen(state.profile.name) { pin -> vm.verifyPin(pin).also { if (it) onUnlocked() } }
        return
    }
    Scaffold(
        containerColor = AstroColors.Bg,
        bottomBar = { BottomNavBar(state.selectedTab, SelectTabAction(vm)) },
    ) { pad ->
        Box(Modifier.padding(pad)) {
            when (state.selectedTab) {
                // "close" does not hit a trade path; it goes through requestClosePosition, like
                // the chart's close button. Action names not listed fall through the when and do
                // nothing. The top lesson is the first evaluation lesson, or null when there are
                // none. Both lesson callbacks only switch to the Evaluation tab.
                NavTab.DASHBOARD -> DashboardScreen(
                    state = state.dashboard,
                    strategies = state.strategies,
                    onPower = vm::toggleBot,
                    // The position card sends its action names; the view model takes the paths.
                    onTradeAction = { action, text, enabled ->
                        when (action) {
                            "sl-be" -> vm.tradeAction("/api/v1/trade/be", text, enabled)
                            "trailing" -> vm.tradeAction("/api/v1/trade/trailing", text, enabled)
                            "close" -> vm.requestClosePosition(text)
                        }
                    },
                    onOpenChart = vm::openChart,
                    strategyDetail = state.strategyDetail,
                    onStrategyDetail = vm::openStrategyDetail,
                    onCloseStrategyDetail = vm::closeStrategyDetail,
                    virgoTopLesson = state.evaluation.lessons.firstOrNull(),
                    onLessonSelect = { vm.selectTab(NavTab.EVALUATION) },
                    onLessonOpen = { vm.selectTab(NavTab.EVALUATION) },
                )
                // Journal and Evaluation share the same periodLoading flag and selectPeriod
                // handler.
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
                NavTab.SETTINGS -> SettingsScreen(
                    profile = state.profile, broker = state.broker, hasPin = state.hasPin,
                    lockscreenEnabled = state.lockscreenEnabled, openBrokerDialog = state.openBrokerDialog,
                    onBrokerDialogOpened = consumeOpenBrokerDialogAction(vm), onOpenBroker = loadBrokerAction(vm),
                    onSelectBrokerAccount = selectBrokerAccountAction(vm), onCancelBrokerSwitch = cancelBrokerSwitchAction(vm),
                    onBrokerOAuth = startBrokerOAuthAction(vm), onDisconnectBroker = disconnectBrokerAction(vm),
                    llmKey = vm.llmKey, llmKeyConfigured = vm.llmKeyConfigured, llmKeyCanEdit = vm.llmKeyCanEdit,
                    llmKeyLoading = vm.llmKeyLoading, llmKeyError = vm.llmKeyError,
                    onLoadLlmKey = LoadLlmKeyAction(vm), onSaveLlmKey = SaveLlmKeyAction(vm),
                    credentials = state.credentials, credTab = state.credTab, credEditing = state.credEditing,
                    onLoadCredentials = LoadCredentialsAction(vm), onSelectCredTab = SetCredTabAction(vm),
                    onCredEditing = SetCredEditingAction(vm), onSaveCredentials = SaveCredentialsAction(vm),
                    onDetectBrokerAccount = DetectBrokerAccountAction(vm), onResetCredentials = ResetCredentialsAction(vm),
                    onChangePassword = changePasswordAction(vm), onLockscreenToggle = setLockscreenEnabledAction(vm),
                    onUploadAvatar = uploadAvatarAction(vm), onLogout = logoutAction(vm),
                )
            }
            // Composed after the when inside the same Box, so the news watcher stays active
            // whichever tab is selected.
            NewsAlertWatcher(state.news, RefreshNewsOnlyAction(vm), state.dashboard.brokerUtcOffsetMin)
        }
    }
    // Drawn after the Scaffold, so the chart covers the tabs. The BackHandler exists only while
    // the chart is visible, so back otherwise behaves normally.
    if (state.chartVisible) {
        // The overlay has no close control of its own: the system back closes it.
        BackHandler(onBack = closeChartAction(vm))
        // The close-trade button sends a fixed message text into requestClosePosition, the same
        // confirmation path as the dashboard's "close" action.
        CandleChartOverlay(
            state = state.dashboard, candles = state.candles, indicators = state.chartIndicators,
            markers = state.chartMarkers, strategies = state.strategies, selectedKey = state.chartStrategy,
            overlay = state.agentOverlay, loading = state.chartLoading,
            onAgentSelect = selectChartStrategyAction(vm), onReset = {},
            onCloseTrade = { vm.requestClosePosition("Tutup order dikirim") },
            markerDetail = state.markerDetail, markerDetailLoading = state.markerDetailLoading,
            onMarkerTap = loadMarkerDetailAction(vm), onDismissMarkerDetail = ClearMarkerDetailAction(vm),
        )
    }
    // Placed after the chart overlay, so the confirmation dialog appears above it when closing
    // from the chart.
    if (state.confirmClosePosition) {
        ClosePositionDialog(state.dashboard, onConfirm = vm::confirmClosePosition, onDismiss = vm::cancelClosePosition)
    }
    // The confirm button only asks for the system permission. This dialog goes away when
    // showNotifPermissionDialog becomes false, which "Nanti" and outside taps request through
    // dismissNotifPermissionDialog.
    if (state.showNotifPermissionDialog) {
        AlertDialog(
            onDismissRequest = vm::dismissNotifPermissionDialog,
            title = { Text("Izin Notifikasi") },
            text = { Text("Izinkan notifikasi agar transaksi trading tampil di perangkat ini.") },
            confirmButton = { TextButton(onClick = NotifPermission::requestSystemPermission) { Text("Izinkan") } },
            dismissButton = { TextButton(onClick = vm::dismissNotifPermissionDialog) { Text("Nanti") } },
        )
    }
}

// Pesan singkat dari showMessage / sesi berakhir; ketuk untuk menutup.
@Composable
private fun MessageBar(text: String, modifier: Modifier, onDismiss: () -> Unit) {
    // Modifier order matters. The 72 dp bottom padding sits outside clickable, so that gap does
    // not dismiss; the background and border wrap the inner 14/10 dp padding, so the whole bubble
    // is the tap target.
    Text(
        text,
        modifier.padding(bottom = 72.dp, start = 16.dp, end = 16.dp).clickable(onClick = onDismiss)
            .background(AstroColors.CardSoft, RoundedCornerShape(10.dp))
            .border(1.dp, AstroColors.Border, RoundedCornerShape(10.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
        color = AstroColors.TextStrong,
        fontSize = 12.sp,
    )
}
