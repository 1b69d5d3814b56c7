package id.astro.trader.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.ui.components.LabeledPickerField
import id.astro.trader.ui.components.LabeledValueField
import id.astro.trader.ui.theme.AstroColors

// Parameter rows that lay out editable and read-only key/value pairs side by side.

@Composable
private fun EditableParamRow(
    params: List<Pair<String, String>>,
    editorValues: Map<String, String>,
    onValueChange: (String, String) -> Unit
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // An edited value in editorValues wins; keys without an entry show their default.
        params.forEach { (key, defaultVal) ->
            val value = editorValues[key] ?: defaultVal
            // Whether a field gets an ON/OFF picker depends on the default value, not on the
            // edited one, so a field keeps the same control while the user edits it.
            if (isBoolValue(defaultVal)) {
                // Any value other than "true" in any letter case shows as OFF.
                val isOn = value.equals("true", ignoreCase = true)
                LabeledPickerField(
                    label = key,
                    value = if (isOn) "ON" else "OFF",
                    options = listOf("ON", "OFF"),
                    onSelect = { onValueChange(key, if (it == "ON") "true" else "false") },
                    modifier = Modifier.weight(1f)
                )
            } else {
                LabeledValueField(
                    label = key,
                    value = value,
                    onValueChange = { onValueChange(key, it) },
                    modifier = Modifier.weight(1f),
                    edgeDenseX = 10f,
                    edgeDenseY = 12f,
                    maxHeight = 30.dp,
                )
            }
        }
        // A single field takes only half of the row width.
        if (params.size == 1) Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun ReadonlyParamRow(params: List<Pair<String, String>>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Each pair gets an equal share of the row, and long labels or values are cut to one line
        // with an ellipsis.
        params.forEach { (key, value) ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = key,
                    color = AstroColors.mutedDim,
                    fontSize = 9.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                Text(
                    text = value,
                    color = AstroColors.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
        }
        // Same half-width rule as the editable row, so both kinds of row keep their columns lined
        // up.
        if (params.size == 1) Spacer(Modifier.weight(1f))
    }
}
