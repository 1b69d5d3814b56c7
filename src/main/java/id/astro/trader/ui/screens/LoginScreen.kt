/*
 * Renders a login form that keeps the typed account id and password in local remembered state and
 * passes both to the caller's onLogin callback. Either the submit button or the keyboard's Done
 * action in either field triggers that callback. The caller owns the loading and error state:
 * isLoading disables the button and swaps its label for a spinner, and a non-blank errorMessage is
 * shown under the fields. A private LoginField draws each input as a single-line BasicTextField
 * with a hint overlay and optional masking. The card also shows the given deviceId, or a dash when
 * it is blank.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.astro.trader.ui.theme.AstroColors

/**
 * Stateless toward the caller except for the two typed strings. The caller decides what a login
 * attempt does and feeds the result back through isLoading and errorMessage on the next
 * recomposition.
 */
@Composable
fun LoginScreen(
    deviceId: String,
    isLoading: Boolean,
    errorMessage: String?,
    onLogin: (accountId: String, password: String) -> Unit,
) {
    // remember keeps the typed text across recompositions only. It is lost when the screen leaves
    // composition or the activity is recreated, and both fields then start empty again.
    var accountId by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // The gradient is applied before statusBarsPadding and imePadding, so it still paints behind
    // the status bar and keyboard insets. The content area shrinks so nothing is placed under
    // them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF03040A), Color(0xFF080D16), Color(0xFF03040A)),
                ),
            )
            .statusBarsPadding()
            .imePadding(),
    ) {
        // Vertical scrolling keeps the card reachable when imePadding or a short screen leaves
        // less height than the card needs.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Clipping before the background keeps the fill inside the rounded corners. The border
            // reuses the same 16dp shape so the outline matches. Padding comes last so it only
            // insets the card's children.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF11151C))
                    .border(1.dp, Color(0xFF2A313A), RoundedCornerShape(16.dp))
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(Color(0xFF201B0D)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("🔐", fontSize = 26.sp)
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    "ASTRo Trader",
                    color = AstroColors.textStrong,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    "Masuk dengan akun lisensi Anda",
                    color = AstroColors.muted,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(18.dp))

                // The Done action here submits the current values of both fields. Pressing Done in
                // the account field therefore calls onLogin even if the password is still empty.
                // The strings are passed untrimmed.
                LoginField(
                    value = accountId,
                    onValueChange = { accountId = it },
                    hint = "Akun ID atau email",
                    isPassword = false,
                    onDone = { onLogin(accountId, password) },
                )
                Spacer(Modifier.height(9.dp))
                LoginField(
                    value = password,
                    onValueChange = { password = it },
                    hint = "Password",
                    isPassword = true,
                    onDone = { onLogin(accountId, password) },
                )

                // isNullOrBlank hides the message for null, empty or whitespace-only values.
                // Inside the branch errorMessage is smart-cast to a non-null String for Text.
                if (!errorMessage.isNullOrBlank()) {
                    Spacer(Modifier.height(9.dp))
                    Text(
                        errorMessage,
                        color = AstroColors.red,
                        fontSize = 11.sp,
                        lineHeight = 15.sp,
                    )
                }

                Spacer(Modifier.height(14.dp))
                // The clip comes before clickable, so the ripple stays inside the 9dp rounded
                // shape. With enabled set to false while loading, taps are ignored and the darker
                // fill signals the disabled state.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (isLoading) Color(0xFF8A7430) else Color(0xFFE7BC4B))
                        .clickable(enabled = !isLoading) { onLogin(accountId, password) },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner and its 8dp gap exist only while loading, so the idle label
                    // stays centered on its own.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color(0xFF1A1200),
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(
                        if (isLoading) "Memeriksa lisensi..." else "Masuk",
                        color = Color(0xFF1A1200),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                Spacer(Modifier.height(13.dp))
                Text("Device ID perangkat ini", color = AstroColors.mutedDim, fontSize = 9.5.sp)
                Spacer(Modifier.height(3.dp))
                // ifBlank substitutes a dash when deviceId is empty or only whitespace, so the
                // line never renders as an empty gap.
                Text(
                    deviceId.ifBlank { "-" },
                    color = AstroColors.green,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(9.dp))
                Text(
                    "Password awal dikirim ke email setelah pembayaran. Satu lisensi: 1 Android + 1 web.",
                    color = AstroColors.mutedDim,
                    fontSize = 9.5.sp,
                    lineHeight = 14.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Text("v1.0.61", color = Color(0xFF5C6470), fontSize = 9.sp)
            }
        }
    }
}

/**
 * Holds no state of its own. The displayed text is always the value passed in, and each edit goes
 * back through onValueChange for the parent to store.
 */
@Composable
private fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    isPassword: Boolean,
    onDone: () -> Unit,
) {
    // The style is rebuilt on every recomposition of this field. It uses the same strong text
    // colour as the title.
    val style = TextStyle(color = AstroColors.textStrong, fontSize = 13.sp)
    // For the password field, the keyboard type only changes the soft keyboard, and
    // PasswordVisualTransformation masks only what is drawn. The value handed to onValueChange and
    // onLogin stays plain text. Both fields use ImeAction.Done, so neither moves focus to the
    // other.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF0B0F14))
            .border(1.dp, Color(0xFF2B323B), RoundedCornerShape(8.dp))
            .padding(horizontal = 11.dp),
        textStyle = style,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The hint shows whenever the value is blank, including a value made only of
                // spaces. In that case the hint and the invisible spaces overlap.
                if (value.isBlank()) {
                    Text(hint, color = AstroColors.mutedDim, fontSize = 12.sp)
                }
                // The inner field is drawn after the hint, so the cursor and typed text sit on top
                // of the hint in the same start-aligned box.
                inner()
            }
        },
    )
}
