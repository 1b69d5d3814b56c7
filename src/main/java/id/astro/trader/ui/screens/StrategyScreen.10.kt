package id.astro.trader.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.AppPrefs
import id.astro.trader.data.AstroApi
import id.astro.trader.data.EngineMetrics
import id.astro.trader.data.StrategyItem
import id.astro.trader.ui.theme.AstroColors

@Composable
private fun StrategyEditorCard(strategy: StrategyItem, metrics: EngineMetrics? = null) {
    val context = LocalContext.current
    // Built from the application context, so no Activity is held, and kept across recompositions.
    val api = remember { AstroApi(AppPrefs(context.applicationContext)) }
    val scope = rememberCoroutineScope()

    // Regrouped whenever the config changes; which keys are inert depends on backendKey.
    val groups = remember(strategy.config) {
        categorizeStrategyFields(strategy.config, inertKeysFor(strategy.backendKey))
    }
    // Keyed on backendKey, not config, so edits survive a config refresh for the same strategy.
    // Only the first two groups seed it, so read-only fields are never part of the edited values.
    val values = remember(strategy.backendKey) { mutableStateOf((groups.first + groups.second).toMap()) }
    val busy = remember(strategy.backendKey) { mutableStateOf(false) }
    val notice = remember(strategy.backendKey) { mutableStateOf<String?>(null) }
    val noticeError = remember(strategy.backendKey) { mutableStateOf(false) }
    val confirmReset = remember(strategy.backendKey) { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().padding(bottom = 9.dp).clip(RoundedCornerShape(7.dp))
            .background(Color(0xFF11161B)).padding(horizontal = 9.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            if (strategy.active) "Status: ACTIVE" else "Status: INACTIVE / OFF",
            color = if (strategy.active) AstroColors.green else AstroColors.muted, fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold
        )
        // With all three groups empty, only the notice text shows and the Reset and Save buttons
        // are not offered.
        if (groups.first.isEmpty() && groups.second.isEmpty() && groups.third.isEmpty()) {
            Text("Parameter belum tersedia", color = AstroColors.mutedDim, fontSize = 10.5.sp)
        } else {
            if (strategy.backendKey == "cheva") {
                // Cheva has its own sectioned layout; the generic groups below are skipped for it.
                Spacer(Modifier.height(3.dp))
                // Each edit builds a new map and assigns it, so the state change is seen and the
                // card recomposes; mutating the map in place would not be.
                ChevaStrategySections(strategy, values.value) { k, v -> values.value = values.value + (k to v) }
            }
            if (strategy.backendKey != "cheva" && groups.first.isNotEmpty()) {
                Spacer(Modifier.height(3.dp)); Text("GENERAL", color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(5.dp))
                // Rows of two fields; an odd count leaves one field alone in the last row.
                groups.first.chunked(2).forEach { row -> EditableParamRow(row, values.value) { k, v -> values.value = values.value + (k to v) } }
            }
            if (strategy.backendKey != "cheva" && groups.second.isNotEmpty()) {
                Spacer(Modifier.height(3.dp)); Text("SL / TP", color = AstroColors.textStrong, fontSize = 11.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(5.dp))
                groups.second.chunked(2).forEach { row -> EditableParamRow(row, values.value) { k, v -> values.value = values.value + (k to v) } }
                // Matched by display name, not backendKey.
                if (strategy.name == "Aries") {
                    Spacer(Modifier.height(5.dp))
                    // The estimate needs ATR and both R values; an unparseable field gives null
                    // and falls back to the hint text. For example, sl_r 1.5 with ATR 2.0 gives an
                    // SL of about 3.0.
                    val atr = metrics?.atrM5
                    val sl = values.value["sl_r"]?.toDoubleOrNull()
                    val tp = values.value["tp_r"]?.toDoubleOrNull()
                    if (atr != null && sl != null && tp != null) {
                        Text(
                            "SL ${fmtBound(sl)}R ≈ ${fmtUsd(sl * atr)} · TP ${fmtBound(tp)}R ≈ ${fmtUsd(tp * atr)} (ATR M5 ${fmtUsd(atr)}, per 0,01 lot)",
                            color = AstroColors.muted, fontSize = 10.5.sp
                        )
                    } else {
                        Text("Estimasi \$ SL/TP muncul saat ATR M5 tersedia (mesin mengevaluasi).", color = AstroColors.mutedDim, fontSize = 10.5.sp)
                    }
                    Spacer(Modifier.height(3.dp))
                    Text("Penjaga TP: TP 9R di luar range hari itu dipangkas ke ujung range bila jaraknya masih > SL; bila tidak, TP 9R dipertahankan (bukan batal entry).", color = AstroColors.muted, fontSize = 10.5.sp)
                }
            }
            // This group has no cheva check, so read-only fields show for cheva too.
            if (groups.third.isNotEmpty()) {
                Spacer(Modifier.height(3.dp)); Text("INDICATOR PARAMETERS (READ-ONLY)", color = AstroColors.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(5.dp))
                groups.third.chunked(2).forEach { row -> ReadonlyParamRow(row) }
            }
            Spacer(Modifier.height(7.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons ignore taps while busy is true, so a save and a reset cannot be
                // started while one is running.
                Box(
                    Modifier.weight(1f).height(37.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF24282E))
                        .clickable(enabled = !busy.value) { confirmReset.value = true },
                    contentAlignment = Alignment.Center
                ) { Text("Reset", color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                Box(
                    Modifier.weight(1f).height(37.dp).clip(RoundedCornerShape(8.dp))
                        .background(Brush.horizontalGradient(listOf(Color(0xFFF7C64D), Color(0xFFF0B43A))))
                        .clickable(enabled = !busy.value) { doSave(strategy, scope, values, notice, noticeError, busy, api) },
                    contentAlignment = Alignment.Center
                ) { Text(if (busy.value) "Menyimpan..." else "Simpan", color = Color(0xFF1A1200), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            }
            notice.value?.let { msg ->
                Spacer(Modifier.height(5.dp))
                Text(msg, color = if (noticeError.value) AstroColors.red else AstroColors.green, fontSize = 11.sp)
            }
        }
    }

    // Only the Reset button sets this flag, so the dialog appears only after that tap.
    if (confirmReset.value) {
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            title = { Text("Reset ke default?", color = AstroColors.textStrong, fontSize = 13.sp) },
            text = { Text("Semua parameter ${strategyAgentRole(strategy.name)} kembali ke nilai default pabrik.", color = AstroColors.muted, fontSize = 11.5.sp) },
            confirmButton = { TextButton(onClick = { doReset(scope, confirmReset, busy, api, strategy, values, notice, noticeError) }) { Text("Reset") } },
            dismissButton = { TextButton(onClick = { confirmReset.value = false }) { Text("Batal") } },
            containerColor = AstroColors.card
        )
    }
}
