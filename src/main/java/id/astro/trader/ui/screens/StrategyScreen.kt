package id.astro.trader.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.astro.trader.data.BacktestConfig
import id.astro.trader.data.BacktestResultUi
import id.astro.trader.data.EngineMetrics
import id.astro.trader.data.NewsItem
import id.astro.trader.data.RiskConfig
import id.astro.trader.data.StrategyItem
import id.astro.trader.ui.components.PageHeader
import id.astro.trader.ui.components.SegmentedTabs

/**
 * Roles here are the keys of strategyDescriptionByRole, so a role spelled differently finds no
 * description.
 */
private val strategyAgentRoleByName = mapOf(
    "niejar" to "Supervisor",
    "cancer" to "Regime",
    "cheva" to "Teknikal",
    "libra" to "Berita",
    "nathan" to "Volatilitas",
    "rauza" to "Probabilitas",
    "virgo" to "Evaluator",
    "aries" to "Eksekutor",
)

private val strategyDescriptionByRole = mapOf(
    "Supervisor" to "Menggabungkan vonis semua analis dan memutuskan entry.",
    "Regime" to "Membaca arah tren pasar dari EMA cepat dan lambat.",
    "Teknikal" to "Mendeteksi breakout harga dari bar terakhir.",
    "Berita" to "Menganalisis arah harga menjelang berita ekonomi penting.",
    "Volatilitas" to "Menilai volatilitas dan spread sebelum entry.",
    "Probabilitas" to "Menghitung peluang arah dari skor gabungan.",
    "Evaluator" to "Mereview hasil trade dan mengusulkan perbaikan aturan.",
    "Eksekutor" to "Mengeksekusi perintah entry sesuai vonis Supervisor.",
)

/**
 * Gives the display order; each entry needs a matching key in chevaStrategyLabels to get its
 * label.
 */
private val chevaStrategyOrder = listOf("breakout", "pullback", "meanrev", "retest", "emabounce", "orderblock")
private val chevaStrategyLabels = mapOf(
    "breakout" to "Breakout",
    "pullback" to "Pullback",
    "meanrev" to "Meanrev",
    "retest" to "Retest",
    "emabounce" to "Emabounce",
    "orderblock" to "OB",
)
@Composable
fun StrategyScreen(
    strategies: List<StrategyItem>,
    risk: RiskConfig,
    symbol: String = "",
    news: List<NewsItem>,
    backtest: BacktestConfig,
    running: Boolean,
    result: BacktestResultUi?,
    error: String?,
    onSaveRisk: (RiskConfig) -> Unit,
    onResetRisk: () -> Unit,
    onToggleNews: (Boolean) -> Unit,
    onRunBacktest: (BacktestConfig) -> Unit,
    metrics: EngineMetrics? = null,
    newsEnabled: Boolean = false,
    onNewsFilter: (Boolean) -> Unit = {},
    mode: String = "rule",
    limit1: Int? = null,
    limit2: Int? = null,
    limit3: Int? = null,
    pageSize: Int = 120,
    modifier: Modifier = Modifier,
) {
    // Index into the three labels passed to SegmentedTabs below, so reordering those labels
    // changes which tab each index shows. It resets to 0 whenever this screen leaves composition.
    var tab by remember { mutableIntStateOf(0) }
    Column(modifier.fillMaxSize().padding(start = 11.dp, end = 14.dp)) {
        PageHeader("Strategy & Risk", "Automated Scalping-Trading Robot")
        Spacer(Modifier.height(11.dp))
        SegmentedTabs(listOf("Manajemen Risiko", "Strategi", "Backtest"), tab, { tab = it }, height = 39.dp, fontSize = 11.4f)
        Spacer(Modifier.height(8.dp))
        // Only 0 shows the risk tab and only 1 the strategy list; every other value falls through
        // to Backtest.
        if (tab == 0) {
            RiskTab(
                risk = risk,
                symbol = symbol,
                news = news,
                limit1 = limit1,
                limit2 = limit2,
                limit3 = limit3,
                onSave = onSaveRisk,
                onReset = onResetRisk,
                onToggleNews = onToggleNews,
                modifier = Modifier.weight(1f).fillMaxWidth().padding(bottom = 18.dp),
            )
        } else {
            // weight(1f) bounds the scrolling column to the height left under the header and tabs,
            // so it scrolls inside that space instead of pushing past the screen.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // limit3 goes to both the risk tab and the strategy list, so both read the same
                // value.
                if (tab == 1) StrategyListTab(strategies, metrics, newsEnabled, onNewsFilter, mode, pageSize, limit3)
                else BacktestTab(strategies, symbol, backtest, running, result, error, onRunBacktest)
                Spacer(Modifier.height(18.dp))
            }
        }
    }
}
