/*
 * Renders the broker dialog body and the admin credentials editor as Compose content with no
 * layout wrapper of their own, so each composable places its children directly in whatever column
 * the caller provides. Both read state objects (BrokerState, CredentialsState) and pass every user
 * action upward through callbacks. The broker body starts its own loads once on entry and builds a
 * status line, an account picker and connect/disconnect buttons from the state flags. The only
 * state it keeps locally is UI state: the disconnect confirmation flag and the LLM key edit mode,
 * draft and saved flag. Small helpers format the info rows, the broker name, the login time and
 * the key field placeholder.
 */
package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.BrokerState
import id.astro.trader.data.CredBlock
import id.astro.trader.data.CredentialsState
import id.astro.trader.data.money
import id.astro.trader.ui.components.DefinitionRow
import id.astro.trader.ui.components.LabeledValueField
import id.astro.trader.ui.components.SegmentedTabs
import id.astro.trader.ui.theme.AstroColors

/**
 * Isi dialog broker: status koneksi, daftar akun, tombol OAuth/putuskan, dan API Key LLM.
 */
@Composable
internal fun BrokerDialogContent(
    broker: BrokerState,
    onOpenBroker: () -> Unit,
    onSelectAccount: (String) -> Unit,
    onOAuth: () -> Unit,
    onDisconnect: ((Boolean) -> Unit) -> Unit,
    llmKey: String?,
    llmKeyConfigured: Boolean,
    llmKeyCanEdit: Boolean,
    llmKeyLoading: Boolean,
    llmKeyError: String?,
    onLoadLlmKey: () -> Unit,
    onSaveLlmKey: (String, (Boolean, String) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
        // This is a local flag, not part of BrokerState. It only decides whether the confirmation
        // AlertDialog at the end of this function is shown. It survives recomposition but resets
        // when the content leaves composition.
        val showConfirmDisconnect = remember { mutableStateOf(false) }
        // Status broker dan API Key LLM dimuat saat dialog dibuka.
        LaunchedEffect(Unit) {
            // Keyed on Unit, so both loads run once each time the content enters composition, not
            // on every recomposition.
            onOpenBroker()
            onLoadLlmKey()
        }
        // The first matching branch wins, so the order sets priority: an error flag hides even a
        // connected state, and a direct connection beats a bot-only one. Example: error=false,
        // connected=false, connectedViaBot=true, loading=true shows the bot line, not the loading
        // line. The pair holds the text and its colour.
        val statusText = when {
            broker.error -> "Tidak dapat memeriksa status broker." to AstroColors.red
            broker.connected -> "● Terhubung ke cTrader" to AstroColors.green
            broker.connectedViaBot -> "● Terhubung ke cTrader (bot ini)" to AstroColors.green
            broker.loading -> "Memeriksa status broker…" to Color(0xFFCCCCCC)
            else -> "○ Belum terhubung ke cTrader" to AstroColors.red
        }
        Text(statusText.first, color = statusText.second, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))

        // Tampilkan pesan error broker apa adanya, kecuali teks "null".
        val brokerError = broker.brokerError
        // The comparison ignores case, so "null", "NULL" or "Null" are hidden just like a real
        // null.
        if (brokerError != null && !brokerError.equals("null", true)) {
            Text(
                brokerError,
                color = Color(0xFFF87171), fontSize = 13.sp, lineHeight = 17.sp
            )
            val code = broker.brokerErrorCode
            // The code line needs a non-blank value that is not the text "null". It appears only
            // under an error message, never on its own.
            if (!code.isNullOrBlank() && !code.equals("null", true)) {
                Spacer(Modifier.height(3.dp))
                Text("Kode: $code", color = AstroColors.muted, fontSize = 10.5.sp)
            }
            Spacer(Modifier.height(6.dp))
        }

        // The Account ID, Broker and Terakhir Login rows are read only in this branch. A bot-only
        // connection gets a single note instead.
        if (broker.connected) {
            BrokerInfoRow("Account ID", broker.accountId.ifBlank { "-" })
            BrokerInfoRow("Broker", brokerDisplayName(broker))
            BrokerInfoRow("Terakhir Login", formatConnectedAt(broker.connectedAt))
        } else if (broker.connectedViaBot) {
            Text(
                "Bot ini sudah terhubung ke broker.",
                color = Color(0xFF888888),
                fontSize = 13.sp
            )
        } else {
            Text(
                "Hubungkan akun cTrader Anda agar bot bisa trading.",
                color = Color(0xFF888888),
                fontSize = 13.sp
            )
        }

        // Status saat sedang menghubungkan ke akun baru.
        if (broker.selecting) {
            // Selecting takes precedence over the loading and account-list branches below. While a
            // switch runs, the list and switchError disappear and this cancel button takes their
            // place.
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = AstroColors.green, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text("Menghubungkan ke akun baru…", color = Color(0xFFAAAAAA), fontSize = 14.sp)
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "Menunggu semua data dashboard siap (akun, mode, equity, net, deposit, withdraw). Modal menutup sendiri setelah data lengkap.",
                color = Color(0xFF888888), fontSize = 13.sp, lineHeight = 16.sp
            )
            Spacer(Modifier.height(10.dp))
            // During account selection this button calls onDismiss; the settings screen's onDismiss
            // cancels the running switch.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(38.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .border(1.dp, Color(0xFF666666), RoundedCornerShape(6.dp))
                    .clickable { onDismiss() },
                contentAlignment = Alignment.Center
            ) { Text("Batal", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        } else if (broker.loading && broker.accounts.isEmpty() && !broker.selecting) { // hanya saat tidak sedang memilih (status "selecting" menggantikan label ini)
            // Reached only while loading with no accounts yet. Once any account is known, the list
            // is shown even if loading is still true.
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = AstroColors.green, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp)); Text("Memuat daftar akun…", color = Color(0xFFAAAAAA), fontSize = 14.sp)
            }
            } else if (broker.accounts.isNotEmpty()) {
                // Pesan error saat berganti akun.
                broker.switchError?.let { err ->
                    Spacer(Modifier.height(10.dp))
                    // switchError is rendered only inside this list branch, so it is not shown
                    // when the account list is empty.
                    Text(
                        err,
                        color = Color(0xFFF87171), fontSize = 14.sp, lineHeight = 18.sp
                    )
                }
                Spacer(Modifier.height(10.dp))
                Text("Pilih akun:", color = Color(0xFFAAAAAA), fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                // Every row is clickable, the active one included, so tapping the current account
                // still calls onSelectAccount with its id.
                broker.accounts.forEach { a ->
                    val active = a.accountId == broker.activeAccountId
                    // The label is built from optional parts: the broker name if non-blank, then
                    // Live/Demo, then brokerLogin falling back to accountId. Equity wins over
                    // balance. Example: blank broker, isLive=false, empty brokerLogin, accountId
                    // "42", equity null, balance set, leverage 100, stale=true gives "Demo 42
                    // Saldo " plus money(balance, currency), then " 1:100 • tidak segar".
                    val label = buildString {
                        if (!a.broker.isNullOrBlank()) append("${a.broker} ")
                        append(if (a.isLive) "Live" else "Demo")
                        append(" ${a.brokerLogin.ifBlank { a.accountId }}")
                        if (a.equity != null) append(" Equity ${money(a.equity, a.currency)}")
                        else if (a.balance != null) append(" Saldo ${money(a.balance, a.currency)}")
                        if (a.leverage != null) append(" 1:${a.leverage}")
                        if (a.stale) append(" • tidak segar")
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .border(1.dp, Color(0xFF333333), RoundedCornerShape(6.dp))
                            .clickable { onSelectAccount(a.accountId) }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Radio-style marker. The ring turns green and the inner 8 dp dot is drawn
                        // only for the row whose accountId equals activeAccountId. If
                        // activeAccountId matches no account, no row is marked.
                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .clip(CircleShape)
                                .border(2.dp, if (active) AstroColors.green else Color(0xFF666666), CircleShape)
                                .padding(3.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            if (active) Box(Modifier.size(8.dp).clip(CircleShape).background(AstroColors.green))
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(label, color = AstroColors.text, fontSize = 14.sp)
                    }
                }
            }

            // From here on, the buttons and the hint render after every branch above, including
            // while selecting.
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The OAuth button has no enabled flag, so it stays tappable in every state,
                // including during selection or a disconnect.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF007BFF))
                        .clickable { onOAuth() },
                    contentAlignment = Alignment.Center
                ) {
                    Text("cTrader (OAuth)", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                // Disconnect stays disabled when the connection is only through the bot, and while
                // a disconnect is running. A tap only raises the confirmation flag; the confirm
                // dialog below calls onDisconnect.
                val disconnectEnabled = broker.connected && !broker.disconnecting
                // When disabled, taps are ignored and the label fades to 45% alpha. The label
                // switches to Memutuskan… while disconnecting, which is also one of the disabling
                // conditions.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.Transparent)
                        .border(1f.dp, Color(0xFFF87171), RoundedCornerShape(6.dp))
                        .clickable(enabled = disconnectEnabled) { showConfirmDisconnect.value = true },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (broker.disconnecting) "Memutuskan…" else "Putuskan",
                        color = Color(0xFFF87171).copy(alpha = if (disconnectEnabled) 1f else 0.45f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        Text(
            "Hubungkan dengan cTrader sekali saja. lalu pilih akun yang akan dipakai oleh bot",
            color = AstroColors.muted, fontSize = 12.sp, lineHeight = 15.sp
        )

        Spacer(Modifier.height(14.dp))
        Text("API Key LLM", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))

        // Hanya admin/developer yang bisa mengubah dan menyimpan API key; yang lain melihatnya read-only.
        var maskedKey by remember(llmKey) { mutableStateOf(llmKey.orEmpty()) }
        // Like maskedKey and editValue, this is keyed on llmKey, so whenever the parent passes a
        // different key, edit mode and the draft reset. Edit mode opens on its own only for an
        // editor when no key is stored.
        var editing by remember(llmKey) { mutableStateOf(llmKeyCanEdit && llmKey.isNullOrBlank()) }
        var editValue by remember(llmKey) { mutableStateOf("") }
        // saved is not keyed on llmKey, so the success note outlives a key change. Only typing or
        // tapping Ubah API Key clears it.
        var saved by remember { mutableStateOf(false) }
        // Key yang belum tersamar ditampilkan sebagai 4 karakter awal + "***" + 4 karakter akhir
        // (atau "***" saja bila terlalu pendek); key yang sudah berisi "***" dipakai apa adanya.
        val displayKey = remember(maskedKey) {
            // Trimming happens first, so surrounding spaces neither count toward the length nor
            // appear. A 12-character key becomes its first 4 characters, then ***, then its last
            // 4, hiding the middle 4. A key of 8 characters or fewer shows only ***.
            val trimmed = maskedKey.trim()
            when {
                trimmed.isBlank() -> ""
                trimmed.contains("***") -> trimmed
                trimmed.length > 8 -> trimmed.take(4) + "***" + trimmed.takeLast(4)
                else -> "***"
            }
        }
        // Saat diedit, field menampilkan editValue (disembunyikan dengan PasswordVisualTransformation).
        val visibleValue = if (llmKeyCanEdit && editing) editValue else displayKey
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF2A2A30))
                .border(1f.dp, Color(0xFF444444), RoundedCornerShape(6.dp))
                .padding(horizontal = 10.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            val isEditable = llmKeyCanEdit
            val editingFlag = isEditable && editing
            // Input is blocked twice outside edit mode: readOnly stops the keyboard, and
            // onValueChange also drops changes. Typing clears saved, so an old success note
            // disappears. The password transformation applies only while editing, because
            // displayKey is already masked.
            BasicTextField(
                value = visibleValue,
                onValueChange = { if (isEditable && editing) { editValue = it; saved = false } },
                modifier = Modifier.fillMaxWidth(),
                readOnly = !isEditable || !editing,
                textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                visualTransformation = if (editingFlag) PasswordVisualTransformation() else VisualTransformation.None,
                decorationBox = llmKeyFieldDecoration(visibleValue)
            )
        }

        // Info akses untuk pengguna yang tidak boleh mengubah key.
        if (!llmKeyCanEdit) {
            Spacer(Modifier.height(6.dp))
            Text(
                "Hanya admin/developer yang dapat mengubah API Key LLM.",
                color = AstroColors.muted,
                fontSize = 12.sp
            )
        }

        // Tombol "Ubah API Key" / "Simpan" / "Batal": hanya ditampilkan bila llmKeyCanEdit.
        if (llmKeyCanEdit && !editing) {
            // Entering edit mode always starts from an empty draft rather than the stored key, and
            // it clears any success note.
            Spacer(Modifier.height(8.dp))
            Text(
                "Ubah API Key",
                color = Color(0xFF60A5FA),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { editing = true; editValue = ""; saved = false }
            )
        }
        if (llmKeyCanEdit && editing) {
            Spacer(Modifier.height(8.dp))
            // Save takes the remaining width through weight, and Cancel sizes to its padded label.
            // Cancel is disabled while llmKeyLoading. It clears the draft and leaves edit mode but
            // does not touch saved.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                // Save is enabled only when nothing is loading and the trimmed draft is non-empty,
                // so spaces alone cannot be saved.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(38.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF007BFF))
                        .clickable(enabled = !llmKeyLoading && editValue.trim().isNotEmpty()) {
                            // The trimmed value is what gets sent. On ok=true, the note appears
                            // and edit mode closes. Otherwise the draft and edit mode stay as they
                            // are. The message argument is not read here; error text reaches this
                            // view only through llmKeyError.
                            onSaveLlmKey(editValue.trim(), { ok, _ ->
                                if (ok) { saved = true; editing = false }
                            })
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (llmKeyLoading) "Menyimpan…" else "Simpan API Key LLM",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Tombol Batal dalam mode edit
                Box(
                    modifier = Modifier
                        .height(38.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF2A2A30))
                        .border(1f.dp, Color(0xFF444444), RoundedCornerShape(6.dp))
                        .clickable(enabled = !llmKeyLoading) { editing = false; editValue = "" }
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Batal", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // Stays visible until typing or Ubah API Key clears it.
        if (saved) {
            Spacer(Modifier.height(6.dp))
            Text("API Key LLM tersimpan.", color = AstroColors.green, fontSize = 12.sp)
        }
        // llmKeyError is shown verbatim in every mode, read-only included, and independently of
        // saved, so both lines can appear together.
        if (llmKeyError != null) {
            Spacer(Modifier.height(6.dp))
            Text(llmKeyError, color = Color(0xFFF87171), fontSize = 12.sp)
        }

        // Both buttons and an outside tap clear the flag. Only confirm calls onDisconnect, and it
        // clears the flag first. The lambda it passes does nothing with the Boolean, so the dialog
        // closes whatever the outcome.
        if (showConfirmDisconnect.value) {
            AlertDialog(
                onDismissRequest = { showConfirmDisconnect.value = false },
                title = { Text("Putuskan koneksi broker?", color = AstroColors.textStrong, fontSize = 13.sp) },
                confirmButton = {
                    TextButton(onClick = { showConfirmDisconnect.value = false; onDisconnect {} }) { Text("Ya, Putuskan") }
                },
                dismissButton = { TextButton(onClick = { showConfirmDisconnect.value = false }) { Text("Batal") } },
                containerColor = AstroColors.card
            )
        }
}

/** Satu baris info akun broker: label kiri, nilai kanan. */
@Composable
internal fun BrokerInfoRow(label: String, value: String) {
    // The 3 dp vertical padding spaces consecutive rows; DefinitionRow handles the label and value
    // layout.
    Box(Modifier.padding(vertical = 3.dp)) { DefinitionRow(label, value) }
}

/** Nama broker (cTrader bila kosong) dengan jenis akun Live/Demo. */
internal fun brokerDisplayName(broker: BrokerState): String =
    "${broker.broker.ifBlank { "cTrader" }} ${if (broker.isLive) "Live" else "Demo"}"

/** Waktu login apa adanya, tanpa detik ("2024-05-01T12:34:56Z" → "2024-05-01 12:34"); "-" bila kosong. */
internal fun formatConnectedAt(connectedAt: String): String =
    connectedAt.ifBlank { "-" }.replace('T', ' ').take(16)

/** decorationBox kolom API Key LLM: placeholder saat kosong. */
internal fun llmKeyFieldDecoration(visibleValue: String): @Composable (innerTextField: @Composable () -> Unit) -> Unit =
    { innerTextField ->
        Box {
            // The placeholder is drawn first and innerTextField on top in the same Box. Because it
            // checks the value actually shown, an empty draft in edit mode also shows Belum
            // diatur.
            if (visibleValue.isEmpty()) Text("Belum diatur", color = Color(0xFF777777), fontSize = 13.sp)
            innerTextField()
        }
    }

/**
 * Editor kredensial broker (hanya admin): tab demo/live, lihat/ubah, simpan, deteksi Account ID, reset.
 */
@Composable
internal fun BrokerCredentialsContent(
    credentials: CredentialsState,
    credTab: String,
    credEditing: Boolean,
    onLoad: () -> Unit,
    onSelectTab: (String) -> Unit,
    onEditing: (Boolean) -> Unit,
    onSave: (String, CredBlock) -> Unit,
    onDetect: (String, CredBlock, (String) -> Unit) -> Unit,
    onReset: (String) -> Unit,
) {
    // Runs onLoad once per entry into composition. Later tab switches do not reload; they only
    // pick the other block from the loaded state.
    LaunchedEffect(Unit) { onLoad() }
    // Any credTab other than exactly "live" falls back to the demo block.
    val block = if (credTab == "live") credentials.live else credentials.demo
    // The draft starts from the stored block each time editing starts or the block changes.
    var draft by remember(block, credEditing) { mutableStateOf(block) }
    Spacer(Modifier.height(14.dp))
    Text("Kredensial Broker", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    // Index 1 maps to "live" and any other index to "demo". Switching tabs changes block, which
    // re-keys draft and drops unsaved edits.
    SegmentedTabs(listOf("Demo", "Live"), if (credTab == "live") 1 else 0, { onSelectTab(if (it == 1) "live" else "demo") })
    Spacer(Modifier.height(8.dp))
    // The loading note is added above the fields rather than replacing them, so the current block
    // or draft stays visible while loading.
    if (credentials.loading) Text("Memuat kredensial…", color = Color(0xFFAAAAAA), fontSize = 13.sp)
    if (credEditing) {
        // Each edit replaces draft with a copy of the block. Changes reach the parent only through
        // onSave or onDetect.
        LabeledValueField("Client ID", draft.clientId, { draft = draft.copy(clientId = it) })
        Spacer(Modifier.height(8.dp))
        SecureField("Client Secret", draft.clientSecret, { draft = draft.copy(clientSecret = it) })
        SecureField("Access Token", draft.accessToken, { draft = draft.copy(accessToken = it) })
        LabeledValueField("Account ID", draft.accountId, { draft = draft.copy(accountId = it) })
        Spacer(Modifier.height(6.dp))
        // onDetect receives the current draft, including unsaved values. The detected id is
        // written into draft only, so it is kept only after Simpan Kredensial.
        Text(
            "Deteksi Account ID",
            color = Color(0xFF60A5FA),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable { onDetect(credTab, draft) { draft = draft.copy(accountId = it) } }
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cancel only calls onEditing(false). Because draft is keyed on credEditing, it then
            // restarts from block and the edits are discarded.
            DialogButton("Batal", primary = false, modifier = Modifier.weight(1f), onClick = { onEditing(false) })
            // Taps are ignored while credentials.saving is true, so a second save cannot start
            // during one in progress.
            DialogButton(
                if (credentials.saving) "Menyimpan…" else "Simpan Kredensial",
                primary = true,
                modifier = Modifier.weight(1f),
                onClick = { if (!credentials.saving) onSave(credTab, draft) }
            )
        }
    } else {
        // View mode does not show secret values: a non-blank secret or token appears as ***, and a
        // blank one as -.
        BrokerInfoRow("Client ID", block.clientId.ifBlank { "-" })
        BrokerInfoRow("Client Secret", if (block.clientSecret.isBlank()) "-" else "***")
        BrokerInfoRow("Access Token", if (block.accessToken.isBlank()) "-" else "***")
        BrokerInfoRow("Account ID", block.accountId.ifBlank { "-" })
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DialogButton("Ubah Kredensial", primary = true, modifier = Modifier.weight(1f), onClick = { onEditing(true) })
            // Reset passes only the tab name and asks for no confirmation here.
            DialogButton("Reset", primary = false, modifier = Modifier.weight(1f), onClick = { onReset(credTab) })
        }
    }
    // statusMessage shows in both view and edit mode. statusOk only picks its colour, green or
    // red.
    credentials.statusMessage?.let {
        Spacer(Modifier.height(6.dp))
        Text(it, color = if (credentials.statusOk) AstroColors.green else Color(0xFFF87171), fontSize = 12.sp)
    }
}
