/*
 * Renders the password-and-PIN change form, with two small helpers for its masked input fields and
 * its buttons. Field text, the error message and the saving flag are all MutableState values
 * passed in by the caller. SecureField writes each edit back to them through its lambda. Pressing
 * Save checks the rules in a fixed order and shows only the first failure. When every check
 * passes, it sets saving, calls onSubmit and waits for the onDone callback, which clears saving
 * and then either dismisses the dialog or shows the returned message.
 */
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.ui.theme.AstroColors

/**
 * Konten isi kartu dialog "Ubah Sandi & PIN".
 * All field, error and saving state belongs to the caller and survives recomposition here.
 */
@Composable
internal fun ChangePasswordDialogContent(
    hasPin: Boolean,
    oldPass: MutableState<String>,
    newPass: MutableState<String>,
    confirmPass: MutableState<String>,
    newPin: MutableState<String>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
    onSubmit: (oldPass: String, newPass: String, newPin: String, onDone: (Boolean, String) -> Unit) -> Unit,
    saving: MutableState<Boolean>
) {
    // The vertical scroll keeps the buttons reachable when the form is taller than the space the
    // dialog gets.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Ubah Sandi & PIN",
            color = AstroColors.textStrong,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Sandi lama wajib diisi. Sandi baru & PIN boleh dikosongkan bila tidak diubah.",
            color = AstroColors.muted,
            fontSize = 11.sp,
            lineHeight = 15.sp
        )
        Spacer(Modifier.height(12.dp))

        SecureField("Sandi Lama", oldPass.value, { oldPass.value = it }, placeholder = "Sandi saat ini")
        SecureField(
            "Sandi Baru", newPass.value, { newPass.value = it },
            placeholder = "Minimal 6 karakter (opsional)"
        )
        SecureField(
            "Konfirmasi Sandi Baru", confirmPass.value, { confirmPass.value = it },
            placeholder = "Ulangi sandi baru"
        )
        // Only digits are kept, at most 4 of them
        SecureField("PIN Baru (4 digit)", newPin.value, { newPin.value = it.filter(Char::isDigit).take(4) }, KeyboardType.NumberPassword, placeholder = "Opsional — untuk lockscreen")

        // This is only a hint. None of the Save checks below require a PIN when hasPin is false,
        // so an empty PIN is still accepted.
        if (!hasPin) {
            Text(
                "Belum ada PIN tersimpan — isi PIN Baru 4 digit agar lockscreen bisa diaktifkan.",
                color = AstroColors.muted,
                fontSize = 10.5.sp,
                lineHeight = 14.sp
            )
            Spacer(Modifier.height(4.dp))
        }

        // A message appears only while error is non-null. Failed checks or a failed submit set it,
        // and a fully valid Save clears it.
        error.value?.let { msg ->
            Spacer(Modifier.height(6.dp))
            Text(msg, color = AstroColors.red, fontSize = 11.5.sp, lineHeight = 15.sp)
        }

        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cancel does nothing while saving is true, so the dialog cannot close while a submit
            // is still waiting for its callback.
            DialogButton(
                "Batal",
                primary = false,
                modifier = Modifier.weight(1f),
                onClick = { if (!saving.value) onDismiss() }
            )
            // While saving, the label changes and the early return ignores further taps, so
            // onSubmit runs at most once per pending request.
            DialogButton(
                if (saving.value) "Menyimpan…" else "Simpan",
                primary = true,
                modifier = Modifier.weight(1f),
                onClick = {
                    if (saving.value) return@DialogButton
                    when {
                        // Only the first matching branch sets error. For example, a blank old
                        // password with new password "abc" reports only the old-password message.
                        oldPass.value.isBlank() ->
                            error.value = "Sandi lama wajib diisi."
                        // An empty new password is allowed and leaves it unchanged. "abc" (3
                        // characters) fails here, while "abcdef" passes.
                        newPass.value.isNotBlank() && newPass.value.length < 6 ->
                            error.value = "Sandi baru minimal 6 karakter."
                        // This is an exact comparison. An empty new password with an empty
                        // confirmation passes, but an empty new password with confirmation "x"
                        // fails here.
                        newPass.value != confirmPass.value ->
                            error.value = "Konfirmasi sandi baru tidak cocok."
                        // The input filter already keeps at most 4 digits, so only 1 to 3 digits
                        // can fail here. For example, "12" fails, while "" and "1234" pass.
                        newPin.value.isNotBlank() && newPin.value.length != 4 ->
                            error.value = "PIN harus tepat 4 digit angka."
                        else -> {
                            error.value = null
                            // Saving is set before onSubmit, so the buttons are locked even if
                            // onSubmit calls onDone at once.
                            saving.value = true
                            // Empty strings are passed through unchanged for fields the user left
                            // blank. onDone reports success plus a message.
                            onSubmit(oldPass.value, newPass.value, newPin.value) { success, msg ->
                                saving.value = false
                                // On failure, the typed values stay in place and the returned
                                // message replaces the error.
                                if (success) onDismiss() else error.value = msg
                            }
                        }
                    }
                }
            )
        }
    }
}

/** Kolom isian tersamar (sandi/PIN) dengan label di atas dan placeholder di dalam. */
@Composable
internal fun SecureField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Password,
    placeholder: String = "",
) {
    // The label, field and trailing spacer are emitted with no wrapping container, so they stack
    // inside the caller's Column.
    val shape = RoundedCornerShape(6.dp)
    Text(label, color = AstroColors.muted, fontSize = 11.sp)
    Spacer(Modifier.height(4.dp))
    // Every field is masked, including the numeric PIN field.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color(0xFF2A2A30))
            .border(1.dp, Color(0xFF444444), shape)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        cursorBrush = SolidColor(AstroColors.gold),
        decorationBox = { inner ->
            Box {
                // The Box draws the placeholder under the inner text field, and only while the
                // value is empty.
                if (value.isEmpty()) Text(placeholder, color = AstroColors.mutedDim, fontSize = 13.sp)
                inner()
            }
        }
    )
    Spacer(Modifier.height(10.dp))
}

/** Tombol dialog: primary terisi emas, lainnya bergaris. */
@Composable
internal fun DialogButton(text: String, primary: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(6.dp)
    // The caller's modifier, which carries the weight, comes first, so both buttons share the row
    // width equally. Clipping comes before clickable, so the touch feedback stays inside the
    // rounded shape.
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(shape)
            .background(if (primary) AstroColors.gold else Color.Transparent)
            .border(1.dp, if (primary) AstroColors.gold else Color(0xFF666666), shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Primary buttons use black text on gold fill; other buttons use white text on a
        // transparent fill with a grey outline.
        Text(text, color = if (primary) Color.Black else Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
