/*
 * Builds the settings tab: a scrolling column with the profile card, rows from two keyed lists,
 * and a logout button. Tapping a row stores its (kind, title) pair in modal, and a non-null modal
 * draws SettingsModalContent over the column, sized from the BoxWithConstraints height. The broker
 * modal can also be opened from outside through openBrokerDialog, and the caller is told through
 * onBrokerDialogOpened. The change-password dialog has its own flag, is opened from inside the
 * modal, and is drawn last so it sits above the modal. Most parameters are passed straight through
 * to the modal.
 */
package id.astro.trader.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.astro.trader.data.BrokerState
import id.astro.trader.data.CredBlock
import id.astro.trader.data.CredentialsState
import id.astro.trader.data.ProfileState
import id.astro.trader.ui.components.AstroCard
import id.astro.trader.ui.theme.AstroColors

/**
 * adminOnly defaults to false, so entries must opt in to admin restriction.
 */
private data class SettingItem(
    val title: String,
    val subtitle: String?,
    val icon: String,
    val adminOnly: Boolean = false,
)

/**
 * File-private; icon is a String here, while bg is a Compose Color.
 */
private data class MenuEntry(
    val title: String,
    val subtitle: String,
    val icon: String,
    val bg: Color
)

// Baris daftar pengaturan; kunci = kind untuk SettingsModalContent.
private val settingItems = listOf(
    "broker" to SettingItem("Koneksi cTrader", "Akun broker & API Key LLM", "⇄"),
    "security" to SettingItem("Keamanan", "Sandi, PIN & lockscreen", "🔒"),
)

/**
 * Each key becomes the kind handed to SettingsModalContent and each title the modal title; bg
 * colours only the icon tile, while settingItems rows all use one fixed tile colour.
 */
private val menuEntries = listOf(
    "language" to MenuEntry("Bahasa", "Bahasa Indonesia", "A", Color(0xFF1E3A5F)),
    "faq" to MenuEntry("FAQ", "Pertanyaan umum", "?", Color(0xFF2E1F47)),
    "terms" to MenuEntry("Syarat & Ketentuan", "Ketentuan penggunaan", "§", Color(0xFF3A2A12)),
    "support" to MenuEntry("Dukungan", "Bantuan tim ASTRo", "✉", Color(0xFF123A2A)),
    "about" to MenuEntry("Tentang", "Versi & akun", "i", Color(0xFF2A2A30)),
)

/**
 * Tab Pengaturan: profil, daftar menu yang membuka [SettingsModalContent] sesuai kind, dialog
 * ubah sandi/PIN, dan tombol keluar. openBrokerDialog membuka modal broker sekali lalu
 * onBrokerDialogOpened dipanggil.
 */
@Composable
fun SettingsScreen(
    profile: ProfileState,
    broker: BrokerState,
    hasPin: Boolean,
    lockscreenEnabled: Boolean,
    openBrokerDialog: Boolean,
    onBrokerDialogOpened: () -> Unit,
    onOpenBroker: () -> Unit,
    onSelectBrokerAccount: (String) -> Unit,
    onCancelBrokerSwitch: () -> Unit,
    onBrokerOAuth: () -> Unit,
    onDisconnectBroker: ((Boolean) -> Unit) -> Unit,
    llmKey: String?,
    llmKeyConfigured: Boolean,
    llmKeyCanEdit: Boolean,
    llmKeyLoading: Boolean,
    llmKeyError: String?,
    onLoadLlmKey: () -> Unit,
    onSaveLlmKey: (String, (Boolean, String) -> Unit) -> Unit,
    credentials: CredentialsState,
    credTab: String,
    credEditing: Boolean,
    onLoadCredentials: () -> Unit,
    onSelectCredTab: (String) -> Unit,
    onCredEditing: (Boolean) -> Unit,
    onSaveCredentials: (String, CredBlock) -> Unit,
    onDetectBrokerAccount: (String, CredBlock, (String) -> Unit) -> Unit,
    onResetCredentials: (String) -> Unit,
    onChangePassword: (String, String, String, (Boolean, String) -> Unit) -> Unit,
    onLockscreenToggle: (Boolean) -> Unit,
    onUploadAvatar: (String) -> Unit,
    onLogout: () -> Unit,
) {
    // kind to title of the open modal, null when closed.
    var modal by remember { mutableStateOf<Pair<String, String>?>(null) }
    // This flag is kept apart from modal, so the password dialog can open over the settings modal
    // and close without closing it.
    var showChangePassword by remember { mutableStateOf(false) }

    // The effect runs again only when the flag's value changes, so if it stays true the modal will
    // not reopen; the caller has to turn it false first.
    LaunchedEffect(openBrokerDialog) {
        if (openBrokerDialog) {
            // The title is taken from the first settingItems entry, which matches "broker" only
            // while that entry stays first in the list.
            modal = "broker" to settingItems.first().second.title
            onBrokerDialogOpened()
        }
    }

    // maxHeight from this box caps the modal below; for example, an 800dp-tall screen gives a
    // dialog at most 768dp tall after subtracting 32dp.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The profile card and its avatar upload stay on the page itself, not in a modal.
            AstroCard { ProfileContent(profile, onUploadAvatar) }
            // Each pair is destructured into kind and item, and the row tap stores kind together
            // with the title.
            settingItems.forEach { (kind, item) ->
                SettingRow(item.title, item.subtitle, item.icon, Color(0xFF2A2A30)) { modal = kind to item.title }
            }
            menuEntries.forEach { (kind, entry) ->
                SettingRow(entry.title, entry.subtitle, entry.icon, entry.bg) { modal = kind to entry.title }
            }
            Spacer(Modifier.size(4.dp))
            // Logout is called directly from this button; nothing on this screen asks for
            // confirmation.
            DialogButton("Keluar", primary = false, modifier = Modifier.fillMaxWidth(), onClick = onLogout)
        }

        // Drawn after the column so it covers it. The license text uses licenseKey and falls back
        // to license when licenseKey is blank.
        modal?.let { (kind, title) ->
            SettingsModalContent(
                onDismiss = {
                    // Closing the broker modal while an account switch runs cancels the switch.
                    if (kind == "broker" && broker.selecting) onCancelBrokerSwitch()
                    modal = null
                },
                maxDialogHeight = maxHeight - 32.dp,
                title = title,
                kind = kind,
                broker = broker,
                onOpenBroker = onOpenBroker,
                onSelectBrokerAccount = onSelectBrokerAccount,
                onBrokerOAuth = onBrokerOAuth,
                onDisconnectBroker = onDisconnectBroker,
                llmKey = llmKey,
                llmKeyConfigured = llmKeyConfigured,
                llmKeyCanEdit = llmKeyCanEdit,
                llmKeyLoading = llmKeyLoading,
                llmKeyError = llmKeyError,
                onLoadLlmKey = onLoadLlmKey,
                onSaveLlmKey = onSaveLlmKey,
                profile = profile,
                onOpenChangePassword = { showChangePassword = true },
                lockscreenEnabled = lockscreenEnabled,
                hasPin = hasPin,
                onLockscreenToggle = onLockscreenToggle,
                licenseText = profile.licenseKey.ifBlank { profile.license },
                deviceId = profile.deviceId,
                brokerCredentials = {
                    if (profile.isAdmin) {
                        // The credentials slot is filled only for admins; for other users the
                        // lambda draws nothing, so the modal shows no credentials section.
                        BrokerCredentialsContent(
                            credentials, credTab, credEditing, onLoadCredentials, onSelectCredTab,
                            onCredEditing, onSaveCredentials, onDetectBrokerAccount, onResetCredentials,
                        )
                    }
                },
            )
        }

        // Drawn last in the box, so it sits above both the column and the settings modal.
        if (showChangePassword) {
            // Field state lives only while the dialog is open, so it starts empty each time.
            val oldPass = remember { mutableStateOf("") }
            val newPass = remember { mutableStateOf("") }
            val confirmPass = remember { mutableStateOf("") }
            val newPin = remember { mutableStateOf("") }
            val error = remember { mutableStateOf<String?>(null) }
            // saving is passed to the dialog content together with the field states, and like them
            // it starts fresh each time the dialog opens.
            val saving = remember { mutableStateOf(false) }
            // Drawn over the settings modal; the backdrop swallows taps so they don't reach the
            // modal below. Batal (or a successful save) closes it.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(0xD9000000))
                    .pointerInput(Unit) { detectTapGestures() }
                    .padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The card has its own fixed fill, drawn over the dark backdrop.
                ModalCard(fill = Color(0xFF1A1A1F)) {
                    // onSubmit receives onChangePassword unchanged, including its (Boolean,
                    // String) result callback, and onDismiss only clears showChangePassword.
                    ChangePasswordDialogContent(
                        hasPin, oldPass, newPass, confirmPass, newPin, error,
                        onDismiss = { showChangePassword = false },
                        onSubmit = onChangePassword,
                        saving = saving,
                    )
                }
            }
        }
    }
}

/**
 * One tappable menu row: an icon tile, a title with an optional subtitle, and a chevron.
 */
@Composable
private fun SettingRow(title: String, subtitle: String?, icon: String, bg: Color, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the touch area follow the
    // rounded corners.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(AstroColors.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon string is drawn as white text in a 34dp tile coloured by bg.
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(8.dp)).background(bg),
            contentAlignment = Alignment.Center,
        ) { Text(icon, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = AstroColors.textStrong, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // With a null subtitle the row shows only its title.
            if (subtitle != null) Text(subtitle, color = AstroColors.muted, fontSize = 11.sp)
        }
        Text("›", color = AstroColors.muted, fontSize = 18.sp)
    }
}
