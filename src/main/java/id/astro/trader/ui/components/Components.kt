/*
 * Shared Compose building blocks for the screens: cards, text and picker fields, a dialog body,
 * segmented tabs, pills, buttons, a status row and a week strip. Values come in as parameters and
 * user actions leave only through callbacks, so the caller owns every value. The one piece of
 * internal state is the open flag of LabeledPickerField's menu. Several functions accept two names
 * for one setting; the later-declared name defaults to the earlier one, so either name works, and
 * the later one wins when both are passed. All colours come from AstroColors.
 */
package id.astro.trader.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.ui.theme.AstroColors

// Komponen bersama layar (kartu, field, modal, tab, pill).

/** Kartu dasar. Beberapa nama parameter punya alias (padding/contentPadding, cornerRadius/cornerDp, borderColor/border). */
@Composable
fun AstroCard(
    modifier: Modifier = Modifier,
    padding: Dp = 12.dp,
    contentPadding: Dp = padding,
    cornerRadius: Dp = 12.dp,
    cornerDp: Dp = cornerRadius,
    borderColor: Color = AstroColors.border,
    border: Color = borderColor,
    borderWidth: Dp = 1.dp,
    containerColor: Color = AstroColors.card,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only the alias parameters are read. cornerDp, contentPadding and border default to
    // cornerRadius, padding and borderColor, so passing cornerRadius = 8.dp alone gives 8dp
    // corners. The same shape feeds clip and border, so the outline follows the corners.
    val shape = RoundedCornerShape(cornerDp)
    // The caller's modifier comes first, so its size and padding act on the outside. clip before
    // background keeps the fill inside the rounded corners, the border is drawn over it, and the
    // final padding insets only the content.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(containerColor)
            .border(borderWidth, border, shape)
            .padding(contentPadding),
        content = content,
    )
}

/**
 * The switch is controlled: it shows checked and only reports changes, so it moves only when the
 * caller feeds the new value back in.
 */
@Composable
fun AstroToggle(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = AstroColors.textStrong,
            checkedTrackColor = AstroColors.green,
            uncheckedThumbColor = AstroColors.muted,
            uncheckedTrackColor = AstroColors.Input,
            uncheckedBorderColor = AstroColors.border,
        ),
    )
}

/**
 * Label kecil di atas kotak isian satu baris. onChange/onValueChange dan
 * edgeDenseX/edgeDenseY/maxHeight (= fontSize/labelSize/height) adalah nama lain yang dipakai pemanggil.
 */
@Composable
fun LabeledValueField(
    label: String,
    value: String,
    onChange: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    height: Dp = 34.dp,
    fontSize: Float = 12f,
    labelSize: Float = 10f,
    edgeDenseX: Float = fontSize,
    edgeDenseY: Float = labelSize,
    maxHeight: Dp = height,
    onValueChange: (String) -> Unit = onChange,
) {
    // The field reads only edgeDenseX, edgeDenseY, maxHeight and onValueChange, whose defaults
    // chain from fontSize, labelSize, height and onChange. So fontSize = 14f alone gives 14sp
    // text, while adding edgeDenseX = 16f overrides it to 16sp.
    val shape = RoundedCornerShape(7.dp)
    Column(modifier) {
        Text(label, color = AstroColors.muted, fontSize = edgeDenseY.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(3.dp))
        // The field is controlled: typed text appears only if the caller passes it back as value.
        // The decorationBox fills the fixed height and aligns the text CenterStart, which centres
        // it vertically.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(color = AstroColors.textStrong, fontSize = edgeDenseX.sp),
            cursorBrush = SolidColor(AstroColors.gold),
            modifier = Modifier
                .fillMaxWidth()
                .height(maxHeight)
                .clip(shape)
                .background(AstroColors.Input)
                .border(1.dp, AstroColors.border, shape)
                .padding(horizontal = 8.dp),
            decorationBox = { inner ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) { inner() }
            },
        )
    }
}

/** Label + nilai; ketuk untuk memilih dari options. */
@Composable
fun LabeledPickerField(
    label: String,
    value: String,
    options: List<String>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This remembered flag is local to this call site and is never reported to the caller. It
    // resets to closed if the field leaves the composition.
    var open by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(7.dp)
    Column(modifier) {
        Text(label, color = AstroColors.muted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(3.dp))
        // Wrapping the row and the DropdownMenu in one Box anchors the menu to the field.
        Box {
            // clickable comes after clip, so the ripple stays rounded, and before padding, so the
            // whole 34dp field opens the menu.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(34.dp)
                    .clip(shape)
                    .background(AstroColors.Input)
                    .border(1.dp, AstroColors.border, shape)
                    .clickable { open = true }
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(value, Modifier.weight(1f), color = AstroColors.textStrong, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("▾", color = AstroColors.muted, fontSize = 12.sp)
            }
            // Tapping outside only closes the menu; onSelect is not called.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = AstroColors.CardSoft) {
                // The current value is highlighted by string equality, so if value matches no
                // option, nothing is gold. A click closes the menu first and then reports the
                // option.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option, color = if (option == value) AstroColors.gold else AstroColors.text, fontSize = 12.sp) },
                        onClick = {
                            open = false
                            onSelect(option)
                        },
                    )
                }
            }
        }
    }
}

/** Kotak isi dialog: judul (warna accent), subjudul, tombol tutup ✕. onClose dan onDismiss sama saja. */
@Composable
fun ModalBox(
    title: String,
    accent: Color = AstroColors.gold,
    subtitle: String = "",
    onDismiss: () -> Unit = {},
    onClose: () -> Unit = onDismiss,
    content: @Composable ColumnScope.() -> Unit,
) {
    // spacedBy(8.dp) spaces the header row and every child that content adds, because content runs
    // in this same ColumnScope.
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(AstroColors.card)
            .border(1.dp, AstroColors.border, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // A blank subtitle, including the default "", draws no line at all.
                if (subtitle.isNotBlank()) Text(subtitle, color = AstroColors.muted, fontSize = 11.sp)
            }
            // The ✕ calls onClose, which defaults to onDismiss. CircleShape is clipped before
            // clickable, so the 28dp tap target gets a round ripple.
            Box(
                Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                Text("✕", color = AstroColors.muted, fontSize = 14.sp)
            }
        }
        content()
    }
}

@Composable
fun PageHeader(title: String, subtitle: String) {
    // The subtitle Text is always drawn, even when subtitle is empty.
    Column(Modifier.padding(vertical = 8.dp)) {
        Text(title, color = AstroColors.textStrong, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = AstroColors.muted, fontSize = 11.sp)
    }
}

@Composable
fun SegmentedTabs(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    height: Dp = 36.dp,
    fontSize: Float = 12f,
) {
    // Segments are matched by index, not label, and onSelect receives the index. A selectedIndex
    // outside the list, such as -1, highlights no segment.
    val shape = RoundedCornerShape(10.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .background(AstroColors.Input)
            .border(1.dp, AstroColors.border, shape)
            .padding(3.dp),
    ) {
        options.forEachIndexed { i, label ->
            val selected = i == selectedIndex
            // Each segment has weight 1f, so three options each take a third of the inner width
            // left after the 3dp padding.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) AstroColors.gold else Color.Transparent)
                    .clickable { onSelect(i) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (selected) Color.Black else AstroColors.muted,
                    fontSize = fontSize.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// Pasangan InactivePill (screens/StrategyScreen.kt).
@Composable
fun ActivePill() {
    // The label is fixed; the pill takes no parameters.
    Box(
        Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(AstroColors.GreenSoft)
            .padding(horizontal = 7.dp, vertical = 3.dp)
    ) {
        Text("ACTIVE / ON", color = AstroColors.green, fontSize = 8.5.sp, fontWeight = FontWeight.Bold)
    }
}

/** Satu baris label (kiri) – nilai (kanan). */
@Composable
fun DefinitionRow(label: String, value: String) {
    // SpaceBetween pushes the value to the right edge, and the Spacer keeps at least 8dp between
    // label and value when both are long.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = AstroColors.muted, fontSize = 12.sp)
        Spacer(Modifier.size(8.dp))
        Text(value, color = AstroColors.textStrong, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun AstroText(text: String, color: Color = AstroColors.text, fontSize: TextUnit = 13.sp, maxLines: Int = Int.MAX_VALUE) {
    // maxLines defaults to unlimited, so the ellipsis appears only when a caller sets a limit.
    Text(text, color = color, fontSize = fontSize, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
}

/** kind: "danger" merah, "ghost" bergaris, lainnya emas. */
@Composable
fun AstroButton(text: String, onClick: () -> Unit, kind: String = "primary") {
    val shape = RoundedCornerShape(9.dp)
    // Any kind other than "danger" or "ghost", including the default "primary" or a misspelt
    // value, gets gold with black text.
    val (bg, fg) = when (kind) {
        "danger" -> AstroColors.red to Color.White
        "ghost" -> Color.Transparent to AstroColors.text
        else -> AstroColors.gold to Color.Black
    }
    // For non-ghost kinds the 1dp border uses the background colour, so every kind has the same
    // outline size and the buttons line up.
    Box(
        Modifier
            .clip(shape)
            .background(bg)
            .border(1.dp, if (kind == "ghost") AstroColors.border else bg, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** Tanda data basi; label = waktu pembaruan terakhir. */
@Composable
fun StaleDataBanner(label: String) {
    Box(
        Modifier
            .padding(top = 4.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(AstroColors.GoldSoft)
            .padding(horizontal = 7.dp, vertical = 3.dp)
    ) {
        // A blank label shows only the fixed text; otherwise the label is appended after " · ".
        Text(
            if (label.isBlank()) "Data tidak segar" else "Data tidak segar · $label",
            color = AstroColors.gold,
            fontSize = 10.sp,
        )
    }
}

@Composable
private fun StatusPill(text: String, color: Color) {
    // Private helper that draws each pill of StatusRow below; only the text colour varies between
    // pills.
    Box(
        Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(AstroColors.CardSoft)
            .border(1.dp, AstroColors.border, RoundedCornerShape(9.dp))
            .padding(horizontal = 7.dp, vertical = 3.dp)
    ) {
        Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Baris pill status: mode akun, koneksi (+latency), jam broker dan WIB. Pill kosong tidak digambar. */
@Composable
fun StatusRow(
    playgroundBadgeText: String,
    connectionLabel: String,
    brokerTime: String,
    wibTime: String,
    connectionOk: Boolean,
    latencyMs: Long?,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge, broker time and WIB time pills are skipped when their text is blank, so the
        // remaining pills close up.
        if (playgroundBadgeText.isNotBlank()) StatusPill(playgroundBadgeText, AstroColors.gold)
        // The connection pill is always drawn. With connectionLabel "OK" and latencyMs 120 it
        // reads "OK · 120 ms"; with a null latency it reads just "OK". Its colour is green or red
        // from connectionOk.
        StatusPill(
            connectionLabel + (latencyMs?.let { " · $it ms" } ?: ""),
            if (connectionOk) AstroColors.green else AstroColors.red,
        )
        if (brokerTime.isNotBlank()) StatusPill(brokerTime, AstroColors.text)
        if (wibTime.isNotBlank()) StatusPill(wibTime, AstroColors.text)
    }
}

/**
 * The list order is the day index WeekStrip compares against activeDay, starting with Monday at 0.
 */
private val weekDays = listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min")

/** Tujuh hari, 0 = Senin … 6 = Minggu; activeDay disorot. */
@Composable
fun WeekStrip(activeDay: Int) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only an exact index match is highlighted, so an activeDay of 7 or -1 leaves every day
        // grey.
        weekDays.forEachIndexed { i, day ->
            val active = i == activeDay
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (active) AstroColors.gold else AstroColors.CardSoft)
                    .padding(vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(day, color = if (active) Color.Black else AstroColors.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Teks UI bersama. */
object LocalTexts {
    // Same label as the dashboard's no-trade pill.
    val noTrade = "No Trade"
}

/**
 * Returns the single LocalTexts object every time; there is no per-locale lookup.
 */
fun localText(): LocalTexts = LocalTexts
