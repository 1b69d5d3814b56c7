package id.astro.trader.data

import java.util.Calendar
import java.util.TimeZone

/** Snapshot lengkap dashboard. */
data class DashboardState(
    val serverOnline: Boolean = false,
    val connectionLabel: String = "Belum Terhubung",
    // ── Mode / server ────────────────────────────────────────────────────────
    val accountMode: String = "Demo",
    val brokerName: String = "",
    val accountLogin: String = "",
    val aiEnabled: Boolean = false,
    val aiMode: String = "DEMO",
    val engineMode: String = "rule",
    val fallbackReason: String = "",
    val fallbackCount24h: Int = 0,
    /** Keputusan LLM terakhir (null = belum ada). */
    val llmDecision: LlmDecision? = null,
    /** Keputusan Operative (null = belum ada). */
    val operative: OperativeDecision? = null,
    /** Status Guardian (null = belum ada). */
    val guardian: GuardianStatus? = null,
    /** Kartu agen AI. */
    val aiAgents: List<AiAgentCard> = emptyList(),
    val aiMonitoringText: String = "",
    val aiTicksEvaluated: Int = 0,
    val aiSignalsEvaluated: Int = 0,
    // ── Waktu ────────────────────────────────────────────────────────────────
    val brokerTime: String = "",
    val brokerUtcOffsetMin: Int = 120,
    val wibTime: String = "",
    val activeDay: Int = (Calendar.getInstance(
        TimeZone.getTimeZone("GMT+02:00")
    ).get(Calendar.DAY_OF_WEEK) + 5) % 7, // 0=Senin … 6=Minggu
    val botStopped: Boolean = false,
    val marketClosed: Boolean = false,
    val idleReason: String = "",
    val idleCode: String = "",
    // ── Akun ─────────────────────────────────────────────────────────────────
    val equity: Double = 0.0,
    val initialDeposit: Double = 0.0,
    val dailyBudget: Double = 0.0,
    val dailyProfit: Double = 0.0,
    val dailyProfitPct: Double = 0.0,
    val dailyLossUsed: Double = 0.0,
    val dailyLossLimit: Double = 0.0,
    /** Sisa batas kerugian harian. Null = belum ada data. */
    val lossRemaining: Double? = null,
    val lossRemainingPct: Double? = null,
    val deposit: Double? = null,
    val withdraw: Double? = null,
    val net: Double? = null,
    val currency: String = "USD",
    val ask: Double = 0.0,
    val bid: Double = 0.0,
    // ── Trade aktif ──────────────────────────────────────────────────────────
    val noTrade: Boolean = true,
    val tradeSide: String = "No Trade",
    val tradeSymbol: String = "XAUUSD",
    val entry: String = "--",
    val lot: String = "--",
    val sl: String = "--",
    val tp: String = "--",
    val entryPrice: Double = 0.0,
    val slPrice: Double = 0.0,
    val tpPrice: Double = 0.0,
    val tradeStrategy: String = "",
    val tradePnl: Double? = null,
    val closePnlSign: Int = 0,
    val tradePositionId: String? = null,
    // ── Fitur trade ───────────────────────────────────────────────────────────
    val beEnabled: Boolean = false,
    val trailingEnabled: Boolean = false,
    val trailingTriggered: Boolean = false,
    val tradeBusy: Boolean = false,
    // ── Chart / status engine ────────────────────────────────────────────────
    val chartMode: String = "M5",
    val candleCountdown: String = "05:00",
    val candleRemainingSec: Int = 300,
    val cooldownRemainingSec: Int = 0,
    val lastUpdate: String = "",
    /** Epoch-ms status terakhir diperbarui. */
    val statusUpdatedAtMs: Long = 0L,
    /** Label umur data. */
    val statusUpdatedLabel: String = "",
    /** True bila data status basi. */
    val isDataStale: Boolean = false,
    val readyCount: Int = 0,
    val totalCount: Int = 8,
    val equityHistory: List<Float> = emptyList(),
    val logTime: String = "",
    val latencyMs: Long? = null,        // null = tidak ada data latency
    val newsFilterOn: Boolean = false,
    val newsCount: Int = 0,
    /** Teks log mentah. */
    val logText: String = "",
    /** Entri log terstruktur. */
    val logEntries: List<LogEntry> = emptyList(),
    /** Bucket running ticker. */
    val tickerEvents: List<LogEntry> = emptyList(),
    val tickerTransactions: List<LogEntry> = emptyList(),
    val tickerProcesses: List<LogEntry> = emptyList(),
    val botRunning: Boolean = true,
    // ── Halaman Trade ────────────────────────────────────────────────────────
    /** null = belum ada data. */
    val tradesToday: Int? = null,
    val maxTradesPerDay: Int? = null,
    /** Jumlah berita yang dimonitor. */
    val newsMonitoredCount: Int? = null,
    /** Daftar berita yang dimonitor. */
    val newsMonitored: List<NewsItem>? = null
)
