package id.astro.trader.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Palet warna aplikasi.
 */
object AstroColors {
    // --- Background ---
    val Bg = Color(0xFF03040A)
    /**
     * Values are ARGB. The leading FF makes every color fully opaque, so 0xFF06080D is red 0x06,
     * green 0x08 and blue 0x0D.
     */
    val BgDeep = Color(0xFF06080D)
    val Card = Color(0xFF16191D)
    val CardSoft = Color(0xFF1B1F25)
    val Input = Color(0xFF12161B)
    val InputDeep = Color(0xFF0E1116)

    // --- Border / Text ---
    val Border = Color(0xFF343B45)
    val BorderSoft = Color(0xFF272D35)
    val Text = Color(0xFFE6E9EE)
    val TextStrong = Color(0xFFF4F6F9)
    val Muted = Color(0xFF8B939E)
    val MutedDim = Color(0xFF69727D)

    // --- Status ---
    val Green = Color(0xFF3DDC97)
    val GreenSoft = Color(0xFF1C3A2E)
    val Red = Color(0xFFFF5C69)
    val Gold = Color(0xFFF5B544)
    val GoldSoft = Color(0xFF312817)
    val GoldBorder = Color(0xFFB28638)
    val Cyan = Color(0xFF00E5FF)
    val CyanDim = Color(0xFF3F8FA8)
    val Blue = Color(0xFF3B82F6)
    val Purple = Color(0xFFC13BFF)

    // --- Nav bottom ---
    val NavBg = Color(0xFF06090F)

    /**
     * Opaque black. The theme writes this same value out literally as onPrimary.
     */
    val Shadow = Color(0xFF000000)

    // --- Nama huruf kecil yang dipakai layar; warna sama dengan di atas ---
    // JvmName keeps the getters apart from the Capitalized ones on the JVM.
    @get:JvmName("textLc") val text get() = Text
    @get:JvmName("textStrongLc") val textStrong get() = TextStrong
    @get:JvmName("mutedLc") val muted get() = Muted
    @get:JvmName("mutedDimLc") val mutedDim get() = MutedDim
    @get:JvmName("greenLc") val green get() = Green
    @get:JvmName("redLc") val red get() = Red
    @get:JvmName("goldLc") val gold get() = Gold
    @get:JvmName("cyanLc") val cyan get() = Cyan
    @get:JvmName("blueLc") val blue get() = Blue
    @get:JvmName("purpleLc") val purple get() = Purple
    @get:JvmName("borderLc") val border get() = Border
    @get:JvmName("cardLc") val card get() = Card
    /** Teks badge / penanda syarat. */
    val badge get() = Gold
}
