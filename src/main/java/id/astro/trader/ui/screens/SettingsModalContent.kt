/*
 * Renders a full-screen settings dialog and picks its body from a kind string, and supplies the
 * small cards and sections used inside that body. SettingsModalContent draws a backdrop that
 * dismisses on tap, a bounded dialog column with a fixed header and close button, and a scrolling
 * body. All data and callbacks pass straight through to the body composables, which keep no state
 * beyond remembered values. The kinds broker, faq, terms, language, support and security each pick
 * a body, and any other string falls back to the about card. ProfileContent decodes the avatar
 * once per Base64 value and, only when given an upload callback, offers a picker that sends the
 * chosen file back Base64-encoded.
 */
package id.astro.trader.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.astro.trader.data.BrokerState
import id.astro.trader.data.ProfileState
import id.astro.trader.ui.components.AstroCard
import id.astro.trader.ui.components.AstroToggle
import id.astro.trader.ui.components.DefinitionRow
import id.astro.trader.ui.theme.AstroColors

/**
 * The caller chooses the panel with kind and caps the dialog height with maxDialogHeight. The
 * broker, account and key parameters reach only the broker body, while the password, lockscreen,
 * license and device parameters reach only the security body. brokerCredentials defaults to an
 * empty composable, so leaving it out adds nothing below the broker content.
 */
@Composable
internal fun SettingsModalContent(
  onDismiss: () -> Unit,
  maxDialogHeight: Dp,
  title: String,
  kind: String,
  broker: BrokerState,
  onOpenBroker: () -> Unit,
  onSelectBrokerAccount: (String) -> Unit,
  onBrokerOAuth: () -> Unit,
  onDisconnectBroker: ((Boolean) -> Unit) -> Unit,
  llmKey: String?,
  llmKeyConfigured: Boolean,
  llmKeyCanEdit: Boolean,
  llmKeyLoading: Boolean,
  llmKeyError: String?,
  onLoadLlmKey: () -> Unit,
  onSaveLlmKey: (String, (Boolean, String) -> Unit) -> Unit,
  profile: ProfileState,
  onOpenChangePassword: () -> Unit,
  lockscreenEnabled: Boolean,
  hasPin: Boolean,
  onLockscreenToggle: (Boolean) -> Unit,
  licenseText: String,
  deviceId: String,
  brokerCredentials: @Composable () -> Unit = {},
) {
  // A remembered interaction source with indication = null lets the backdrop take taps without
  // drawing a ripple, so any tap outside the dialog calls onDismiss.
  val interactionSource = remember { MutableInteractionSource() }
  Box(
    modifier =
      Modifier
        .fillMaxSize()
        .background(Color(0xD9000000))
        .clickable(interactionSource = interactionSource, indication = null) { onDismiss() }
        .padding(16.dp),
    contentAlignment = Alignment.Center,
  ) {
    val dialogInteractionSource = remember { MutableInteractionSource() }
    // Width is capped at 520dp and height at maxDialogHeight. With fillMaxWidth applied first, a
    // 400dp-wide screen minus 32dp of backdrop padding gives a 368dp dialog, while a wider tablet
    // stops at 520dp.
    Column(
      modifier =
        Modifier
          .fillMaxWidth()
          .widthIn(max = 520.dp)
          .heightIn(max = maxDialogHeight)
          .clip(RoundedCornerShape(12.dp))
          .background(Color(0xFF1A1A1F))
          // Consumes taps so they don't reach the dismissing backdrop.
          .clickable(interactionSource = dialogInteractionSource, indication = null) {}
    ) {
      Row(
        Modifier
          .fillMaxWidth()
          .background(Color(0xFF141418))
          .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // The weighted spacer takes all leftover width, so the close button stays at the far right
        // whatever the title length.
        Spacer(Modifier.weight(1f))
        Box(
          modifier =
            Modifier
              .size(18.dp)
              .clip(CircleShape)
              .background(Color(0xFFFF5F57))
              .border(0.5.dp, Color(0x40000000), CircleShape)
              .clickable(onClick = onDismiss),
          contentAlignment = Alignment.Center,
        ) {
          // Draws the cross by hand. At 3x density the 8dp square is 24px, so pad is 24 × 0.18 ≈
          // 4.3px and the two strokes run between opposite corners inside that inset.
          Canvas(Modifier.size(8.dp)) {
            val side = size.minDimension
            val pad = side * 0.18f
            drawLine(
              color = Color(0xFF7A0000),
              start = Offset(pad, pad),
              end = Offset(side - pad, side - pad),
              strokeWidth = 2.dp.toPx(),
              cap = StrokeCap.Round,
            )
            drawLine(
              color = Color(0xFF7A0000),
              start = Offset(side - pad, pad),
              end = Offset(pad, side - pad),
              strokeWidth = 2.dp.toPx(),
              cap = StrokeCap.Round,
            )
          }
        }
      }
      // Only this inner column scrolls, so the header stays in place when the content is taller
      // than maxDialogHeight allows.
      Column(
        Modifier
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // kind must match one of these strings exactly. An unknown or misspelled value does not
        // fail; it shows the about card.
        when (kind) {
          "broker" -> {
            BrokerDialogContent(
              broker = broker,
              onOpenBroker = onOpenBroker,
              onSelectAccount = onSelectBrokerAccount,
              onOAuth = onBrokerOAuth,
              onDisconnect = onDisconnectBroker,
              llmKey = llmKey,
              llmKeyConfigured = llmKeyConfigured,
              llmKeyCanEdit = llmKeyCanEdit,
              llmKeyLoading = llmKeyLoading,
              llmKeyError = llmKeyError,
              onLoadLlmKey = onLoadLlmKey,
              onSaveLlmKey = onSaveLlmKey,
              onDismiss = onDismiss,
            )
            // Editor kredensial (hanya admin) di bawah isi dialog broker.
            brokerCredentials()
          }
          "faq" -> FaqDialogContent()
          "terms" -> TermsDialogContent()
          "language" -> LanguageDialogContent()
          "support" -> SupportDialogContent()
          "security" -> {
            // The security kind stacks five cards in a fixed order: options, license, profile,
            // notice and device ID.
            ModalCard {
              SecurityOptionsContent(
                onChangePassword = onOpenChangePassword,
                lockscreenEnabled = lockscreenEnabled,
                hasPin = hasPin,
                onToggleLockscreen = onLockscreenToggle,
              )
            }
            ModalCard { SettingsSectionContent("License", licenseText) }
            ModalCard(
              fill = Color(0xFF10231B),
              stroke = AstroColors.green.copy(alpha = 0.5f),
            ) { ProfileContent(profile) }
            ModalCard(
              fill = Color(0xFF2A1215),
              stroke = AstroColors.red.copy(alpha = 0.5f),
            ) { SettingsSectionContent("Notice", "DYOR", AstroColors.red) }
            ModalCard { SettingsSectionContent("Device ID", deviceId) }
          }
          else -> AboutDialogContent(profile, broker)
        }
      }
    }
  }
}

/** Kartu di dalam modal; fill/stroke bawaan abu gelap. */
@Composable
internal fun ModalCard(
  fill: Color = Color(0xFF222228),
  stroke: Color = Color(0xFF333333),
  content: @Composable ColumnScope.() -> Unit,
) {
  // Only forwards to AstroCard with a fixed 10dp corner radius, so every card in the dialog has
  // the same rounding.
  AstroCard(cornerRadius = 10.dp, borderColor = stroke, containerColor = fill, content = content)
}

/** Judul kecil dan satu baris isi. */
@Composable
internal fun SettingsSectionContent(title: String, text: String, color: Color = Color.White) {
  // The title always uses the muted colour, while the body takes the caller's colour, which the
  // security notice sets to red.
  Text(title, color = AstroColors.muted, fontSize = 11.sp)
  Spacer(Modifier.height(3.dp))
  Text(text, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/** Ubah sandi/PIN dan sakelar lockscreen PIN. */
@Composable
internal fun SecurityOptionsContent(
  onChangePassword: () -> Unit,
  lockscreenEnabled: Boolean,
  hasPin: Boolean,
  onToggleLockscreen: (Boolean) -> Unit,
) {
  Row(
    Modifier.fillMaxWidth().clickable(onClick = onChangePassword).padding(vertical = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text("Ubah Sandi", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
    Text("›", color = AstroColors.muted, fontSize = 18.sp)
  }
  // A tap anywhere on the row sends the inverse of the current lockscreenEnabled value, and the
  // switch calls the same callback. hasPin changes only the hint below the label, and both paths
  // call onToggleLockscreen either way.
  Row(
    Modifier.fillMaxWidth().clickable { onToggleLockscreen(!lockscreenEnabled) }.padding(vertical = 2.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      Text("Lockscreen PIN", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
      if (!hasPin) Text("Atur PIN dulu lewat Ubah Sandi.", color = AstroColors.muted, fontSize = 11.sp)
    }
    AstroToggle(lockscreenEnabled, onToggleLockscreen)
  }
}

/** Profil: foto, nama, e-mail, lisensi, masa berlaku, paket, role. onUploadAvatar null = tanpa tombol foto. */
@Composable
internal fun ProfileContent(profile: ProfileState, onUploadAvatar: ((String) -> Unit)? = null) {
  // Decoding is keyed on avatarB64, so it runs again only when that string changes. A blank string
  // gives null, and so do bytes that BitmapFactory cannot decode, and both cases fall back to the
  // initial letter.
  val avatar = remember(profile.avatarB64) {
    profile.avatarB64.takeIf { it.isNotBlank() }?.let {
      val bytes = Base64.decode(it, Base64.DEFAULT)
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }
  }
  Row(verticalAlignment = Alignment.CenterVertically) {
    Box(
      Modifier.size(48.dp).clip(CircleShape).background(Color(0xFF2A2A30)),
      contentAlignment = Alignment.Center,
    ) {
      if (avatar != null) Image(avatar, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
      else Text(profile.name.take(1).uppercase(), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      Text(profile.name.ifBlank { "-" }, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
      Text(profile.email.ifBlank { "-" }, color = AstroColors.muted, fontSize = 12.sp)
    }
    // The photo button appears only when a callback is supplied. The security panel calls
    // ProfileContent without one, so no button shows there.
    if (onUploadAvatar != null) AvatarPickButton(onUploadAvatar)
  }
  Spacer(Modifier.height(8.dp))
  // The license row falls back from licenseKey to license without a dash fallback, so when both
  // are blank the value is empty.
  DefinitionRow("Lisensi", profile.licenseKey.ifBlank { profile.license })
  DefinitionRow("Berlaku hingga", profile.licenseExpiry.ifBlank { "-" })
  DefinitionRow("Paket", profile.plan.ifBlank { "-" })
  DefinitionRow("Role", profile.role.ifBlank { "-" })
}

/** Pilih gambar dari perangkat; isinya dikirim sebagai Base64. */
@Composable
private fun AvatarPickButton(onUploadAvatar: (String) -> Unit) {
  val context = LocalContext.current
  // GetContent returns a null uri when the user cancels, and openInputStream may return null. In
  // either case nothing is uploaded. Otherwise the whole file is read into memory, the stream is
  // closed by use, and the bytes are encoded with NO_WRAP so the Base64 string has no line breaks.
  val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
    val bytes = uri?.let { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }
    if (bytes != null) onUploadAvatar(Base64.encodeToString(bytes, Base64.NO_WRAP))
  }
  Text(
    "Ganti Foto",
    color = Color(0xFF60A5FA),
    fontSize = 12.sp,
    fontWeight = FontWeight.Bold,
    modifier = Modifier.clickable { picker.launch("image/*") },
  )
}

/** Tentang aplikasi: akun dan broker yang dipakai. */
@Composable
internal fun AboutDialogContent(profile: ProfileState, broker: BrokerState) {
  ModalCard {
    Text("ASTRo Trader", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    DefinitionRow("Akun", profile.name.ifBlank { "-" })
    DefinitionRow("Paket", profile.plan.ifBlank { "-" })
    // A direct connection or a bot connection each count as connected. The not-connected text
    // shows only when both flags are false.
    DefinitionRow(
      "Broker",
      if (broker.connected || broker.connectedViaBot) brokerDisplayName(broker) else "Belum terhubung",
    )
  }
}

/**
 * This panel and the three below take no parameters and show fixed text in a single card.
 */
@Composable
internal fun FaqDialogContent() {
  ModalCard { SettingsSectionContent("FAQ", "Pertanyaan umum seputar ASTRo Trader.") }
}

@Composable
internal fun TermsDialogContent() {
  ModalCard { SettingsSectionContent("Syarat & Ketentuan", "Trading berisiko; gunakan dengan bijak.") }
}

/**
 * The language panel only states the app language; it offers no choice and no callback.
 */
@Composable
internal fun LanguageDialogContent() {
  ModalCard { SettingsSectionContent("Bahasa", "Aplikasi memakai Bahasa Indonesia.") }
}

/**
 * Support shows only a fixed instruction line with no contact action attached.
 */
@Composable
internal fun SupportDialogContent() {
  ModalCard { SettingsSectionContent("Dukungan", "Hubungi admin ASTRo Trader.") }
}
