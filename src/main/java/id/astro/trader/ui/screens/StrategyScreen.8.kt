package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.BacktestConfig
import id.astro.trader.data.BacktestResultUi
import id.astro.trader.data.StrategyItem
import id.astro.trader.ui.components.AstroCard
import id.astro.trader.ui.components.LabeledPickerField
import id.astro.trader.ui.components.LabeledValueField
import id.astro.trader.ui.components.Sparkline
import id.astro.trader.ui.theme.AstroColors

// Backtest tab: the settings form, the run button and the result card.
@Composable
private fun BacktestTab(
    list: List<StrategyItem>,
    currency: String = "",
    config: BacktestConfig,
    running: Boolean,
    result: BacktestResultUi?,
    error: String?,
    onRun: (BacktestConfig) -> Unit,
) {
    // Keyed on config, so a new config from the caller throws away any unsaved edits and restarts
    // the form from it.
    var form by remember(config) { mutableStateOf(config) }
    // Re-runs when the strategy list or config changes. If the chosen strategy is not in a
    // non-empty list, the first entry is picked. With an empty list the current name is kept.
    LaunchedEffect(list, config) {
        if (list.none { it.name == form.strategy } && list.isNotEmpty()) {
            form = form.copy(strategy = list.first().name)
        }
    }
    // The picker always gets at least one option, even before any strategies are loaded.
    val strategyNames = list.map { it.name }.ifEmpty { listOf("Aries") }
    AstroCard(padding = 11.dp) {
        Column {
            Text("Mesin Backtest", color = AstroColors.textStrong, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            Box(
                Modifier.fillMaxWidth().height(38.dp).clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF11251D)).border(1.dp, AstroColors.green, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text("XAUUSD", color = AstroColors.green, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(9.dp))
            // The picker shows role labels, not raw names. The chosen label is mapped back to the
            // first name that gives the same label, so if two names share a label, the earlier one
            // wins.
            LabeledPickerField(
                "Strategi",
                strategyAgentRole(form.strategy),
                strategyNames.map { strategyAgentRole(it) },
                { selected ->
                    val match = strategyNames.firstOrNull { strategyAgentRole(it) == selected }
                    // If no name matches, the label itself is stored as the strategy.
                    form = form.copy(strategy = match ?: selected)
                },
            )
            Spacer(Modifier.height(7.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                LabeledPickerField("Symbol", form.symbol, listOf("XAUUSD"), { form = form.copy(symbol = it) }, Modifier.weight(1f))
                LabeledValueField("Candles (M5)", form.candles, { form = form.copy(candles = it) }, Modifier.weight(1f), height = 34.dp)
            }
            Spacer(Modifier.height(8.dp))
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0xFF11151A))
                    .border(1.dp, Color(0xFF242A32), RoundedCornerShape(6.dp)).padding(9.dp),
            ) {
                Column {
                    Text("BACKTEST SETTINGS (MTS-STYLE)", color = AstroColors.text, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp)
                    Spacer(Modifier.height(7.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                        LabeledValueField("Deposit Awal (${id.astro.trader.data.currencySymbol(currency)})", form.deposit, { form = form.copy(deposit = it) }, Modifier.weight(1f), fontSize = 10.3f, labelSize = 12.5f, height = 32.dp)
                        LabeledValueField("Lot Size", form.lot, { form = form.copy(lot = it) }, Modifier.weight(1f), fontSize = 10.3f, labelSize = 12.5f, height = 32.dp)
                    }
                    Spacer(Modifier.height(5.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                        LabeledValueField("Spread (poin)", form.spread, { form = form.copy(spread = it) }, Modifier.weight(1f), fontSize = 10.3f, labelSize = 12.5f, height = 32.dp)
                        LabeledValueField("Komisi (${id.astro.trader.data.currencySymbol(currency)}/lot)", form.commission, { form = form.copy(commission = it) }, Modifier.weight(1f), fontSize = 10.3f, labelSize = 12.5f, height = 32.dp)
                    }
                    Spacer(Modifier.height(5.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                        LabeledValueField("Slippage (poin)", form.slippage, { form = form.copy(slippage = it) }, Modifier.weight(1f), fontSize = 10.3f, labelSize = 12.5f, height = 32.dp)
                        LabeledPickerField("Leverage", form.leverage, listOf("1:100", "1:500", "1:1000"), { form = form.copy(leverage = it) }, Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(5.dp))
                    LabeledPickerField("Model", form.model, listOf("1-min OHLC", "Open Prices Only"), { form = form.copy(model = it) })
                }
            }
            Spacer(Modifier.height(9.dp))
            Text("Parameters", color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(5.dp))
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0xFF0F1216))
                    .border(1.dp, Color(0xFF242A32), RoundedCornerShape(6.dp)).padding(9.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Edits go by position, keeping each key and the list order. A copied list is
                    // assigned through form.copy, so the state holds a new value and the field
                    // recomposes.
                    form.params.forEachIndexed { i, (key, value) ->
                        LabeledValueField(
                            label = key, value = value, fontSize = 10f, labelSize = 12f, height = 30.dp,
                            onChange = { newVal ->
                                val updated = form.params.toMutableList()
                                updated[i] = key to newVal
                                form = form.copy(params = updated)
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // While running, clicks are ignored, so a second run cannot start before the first
            // ends. onRun receives the edited form, not the config passed in.
            Box(
                Modifier.fillMaxWidth().height(38.dp).clip(RoundedCornerShape(8.dp))
                    .background(if (running) Color(0xFF6F5A2A) else Color(0xFFF0B43A))
                    .clickable(enabled = !running) { onRun(form) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (running) "Menjalankan backtest..." else "Run Backtest",
                    color = if (running) AstroColors.muted else Color(0xFF1A1200),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The error text stays inside the settings card, under the run button.
            error?.let {
                Spacer(Modifier.height(7.dp))
                Text(it, color = AstroColors.red, fontSize = 11.5.sp)
            }
        }
    }
    // The result card sits below the settings card, not inside it, and shows only when a result is
    // present.
    result?.let { r ->
        Spacer(Modifier.height(9.dp))
        AstroCard(padding = 10.dp) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Hasil Backtest", color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    Text(r.net, color = AstroColors.green, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(5.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BacktestStat("Trades", r.trades, Modifier.weight(1f))
                    BacktestStat("Winrate", r.winrate, Modifier.weight(1f))
                    BacktestStat("PF", r.pf, Modifier.weight(1f))
                    BacktestStat("Max DD", r.maxDd, Modifier.weight(1f))
                }
                // At least two equity points are needed before a sparkline is drawn.
                if (r.equity.size > 1) {
                    Spacer(Modifier.height(7.dp))
                    Sparkline(r.equity, Modifier.fillMaxWidth().height(58.dp), fillColor = Color(0x333DDC97))
                }
            }
        }
    }
}
