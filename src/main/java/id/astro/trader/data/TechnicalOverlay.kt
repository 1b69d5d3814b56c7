package id.astro.trader.data

/**
 * Data rendering HUD: state indikator + level kunci.
 *
 * Berisi state, break-up/down, pullback-zone, serta ob-zone
 * (kotak X rentang harga lokal, sejajar pullback-zone) dari field obZoneLow/High.
 */
data class TechnicalOverlay(
    val state: String = "",          // state indikator saat ini; "" = kosong
    val direction: String = "",      // arah tren; "" = kosong
    val hiPrev: Double = 0.0,        // harga tertinggi swing
    val loPrev: Double = 0.0,        // harga terendah swing
    val hiPrevTs: Long = 0L,         // waktu kemunculan swing-high; 0 = fallback visual lama
    val loPrevTs: Long = 0L,         // waktu kemunculan swing-low
    val pullbackZoneSinceTs: Long = 0L, // waktu awal pullback-zone; 0 = fallback visual lama
    val obZoneSinceTs: Long = 0L,    // waktu awal ob-zone aktif; 0 = fallback visual lama
    val lookback: Int = 20,          // window riset chart
    val body: Double = 0.0,          // tinggi body (poin harga)
    val bodyMin: Double = 0.0,       // syarat min body
    val chaseUp: Double = 0.0,       // garis batas chase-up di atas hiPrev
    val chaseDown: Double = 0.0,     // garis batas chase-down di bawah loPrev
    val chaseMax: Double = 0.0,      // jarak maksimal (poin) area chase
    val distToHigh: Double = 0.0,    // jarak harga sekarang dari hiPrev (poin)
    val distToLow: Double = 0.0,     // jarak harga sekarang dari loPrev (poin)

    // === Routing kanal: strategi aktif ===
    val strategy: String = "",

    // === Label strategi untuk legend ===
    // Versi PENDEK (chip/teks kecil). Array `strategies` = versi PANJANG untuk legend.
    val strategyLabel: String = "",
    // ---- sisi PULLBACK ----
    val pullbackDir: String = "",        // arah fase pullback (arah koreksi)
    val pullbackLevel: Double = 0.0,   // referensi garis pullback
    val pullbackZoneEdge: Double = 0.0, // tepi DALAM pullback-zone
    val pullbackZone: Double = 0.0,     // batas dalam pullback-zone
    val pullbackDrop: Double = 0.0,     // pullbackDrop saat ini
    val pullbackDropMin: Double = 0.0,  // syarat minimal pullbackDrop

    val pullbackBounceMin: Double = 0.0, // syarat minimal bounce
    val pullbackInZone: Boolean = false, // harga masuk pullback-zone
    val pullbackBounce: Boolean = false, // aksi pembalikan terpenuhi
    // ---- sisi CONSOLIDATION / ob-zone ----
    val obDir: String = "",             // arah ob-zone terakhir
    val obZoneLow: Double = 0.0,        // batas bawah kotak X (rentang harga lokal)
    val obZoneHigh: Double = 0.0,       // batas atas kotak X
    // Riwayat ob-zone aktif. Kosong = fallback obZoneLow/High.
    val obZones: List<ObZone> = emptyList(),

    // === Legend multi-state: daftar strategi untuk keadaan saat ini ===
    val strategies: List<StrategyLegendItem> = emptyList()
) {
    // Zona efektif yang DIGAMBAR HUD: obZones kalau ada & valid; kalau tidak fallback ke
    // obZoneLow/High. Hanya zona valid (high>low, low>0) yang lulus — jaminan "kotak terbuka"
    // (tanpa garis sisi) tak pernah muncul.
    fun effectiveObZones(): List<ObZone> {
        // Only entries with high above low and low above zero survive. If obZones holds only
        // invalid entries, the scalar fallback is used. Example: obZones = [(0.0, 5.0)] with
        // obZoneLow = 10 and obZoneHigh = 12 yields one zone, 10..12.
        val fromList = obZones.filter { it.high > it.low && it.low > 0.0 }
        // When at least one list entry is valid, the list wins outright and obZoneLow/High are
        // ignored, even if they are valid too.
        if (fromList.isNotEmpty()) return fromList
        // The same validity rule is applied to the scalar pair, so the default 0.0 values never
        // produce a zone.
        if (obZoneLow > 0.0 && obZoneHigh > obZoneLow)
            return listOf(ObZone(obZoneLow, obZoneHigh, obDir, true, obZoneSinceTs))
        // With neither source valid, for example an all-default overlay, nothing is drawn.
        return emptyList()
    }
}
