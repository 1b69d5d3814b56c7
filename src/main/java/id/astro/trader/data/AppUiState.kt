/*
 * Holds one immutable snapshot of what the app's screens show, grouped as navigation, trading
 * data, backtest, strategy detail, chart, auth, connection status and broker settings. As a data
 * class, each change makes a new snapshot through copy() with only the changed fields set.
 * Equality compares every field, so a holder can tell whether a new snapshot differs from the
 * last.
 */
package id.astro.trader.data

import org.json.JSONObject

/**
 * Defaults give the state before anything loads: power on, dashboard tab selected, logged out,
 * lists empty and flags false. Nullable fields such as backtestResult, authError and markerDetail
 * use null for "absent". serverUrl starts at AppPrefs.DEFAULT_SERVER, credTab starts at "demo",
 * and fontScale 1.0 leaves text unscaled.
 */
data class AppUiState(
    val powerOn: Boolean = true,
    val selectedTab: NavTab = NavTab.DASHBOARD,

    val dashboard: DashboardState = DashboardState(),
    val strategies: List<StrategyItem> = emptyList(),
    val engineMetrics: EngineMetrics? = null,
    val journal: JournalState = JournalState(),
    val evaluation: EvaluationState = EvaluationState(),
    val risk: RiskConfig = RiskConfig(),
    val riskSyncVersion: Int? = null,
    val news: List<NewsItem> = emptyList(),

    // Backtest
    val backtest: BacktestConfig = BacktestConfig(),
    val backtestRunning: Boolean = false,
    val backtestResult: BacktestResultUi? = null,
    val backtestError: String? = null,

    // Detail strategi
    val strategyDetail: JSONObject? = null,
    val strategyDetailFor: String? = null,

    // Chart
    val chartVisible: Boolean = false,
    val chartLoading: Boolean = false,
    val candles: List<Candle> = emptyList(),
    val chartStrategy: String = "standar",
    val chartIndicators: ChartIndicators = ChartIndicators(),
    val chartMarkers: List<ChartMarker> = emptyList(),
    val markerDetail: MarkerDetail? = null,
    val markerDetailLoading: Boolean = false,
    val confirmClosePosition: Boolean = false,
    val closeConfirmMessage: String = "",
    val agentOverlay: AgentOverlay? = null,
    val periodLoading: Boolean = false,
    val fontScale: Float = 1.0f,

    // Profile / auth
    val loggedIn: Boolean = false,
    val authLoading: Boolean = false,
    val authError: String? = null,
    val sessionToken: String = "",
    val deviceId: String = "",
    val ctraderAuthUrl: String? = null,
    val profile: ProfileState = ProfileState(),

    // Root state
    val serverUrl: String = AppPrefs.DEFAULT_SERVER,
    val usingSampleData: Boolean = false,
    val refreshing: Boolean = false,
    val liveConnected: Boolean = false,
    val lastError: String? = null,
    val message: String? = null,
    val lockscreenEnabled: Boolean = false,
    val hasPin: Boolean = false,

    // Broker / cTrader
    val broker: BrokerState = BrokerState(),
    val openBrokerDialog: Boolean = false,
    val credentials: CredentialsState = CredentialsState(),
    val credTab: String = "demo",
    val credEditing: Boolean = false,

    val showNotifPermissionDialog: Boolean = false,
)
