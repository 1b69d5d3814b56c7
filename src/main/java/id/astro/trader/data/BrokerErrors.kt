/*
 * Turns raw broker error text into a user-facing Indonesian message plus the error code it
 * recognised. A read-only map ties cTrader-style error codes to messages. A copy of its keys
 * sorted by length, together with a regex for prefixed codes, feeds extractCode. describe calls
 * extractCode first, then falls back to keyword checks for timeouts and unreachable servers.
 * firstSentence stands apart and shortens any message to its opening sentence. All state is built
 * once when the object initialises, so the functions can be called in any order.
 */
package id.astro.trader.data

/**
 * Terjemahan error broker (cTrader OpenApi: `errorCode`) ke bahasa yang ramah
 * pengguna, dalam bahasa Indonesia.
 */
object BrokerErrors {

    /** Pesan cadangan bila kode dikenali tetapi tidak punya teks sendiri. */
    const val GENERIC_MESSAGE: String = "Terjadi gangguan saat menghubungi broker — coba lagi sebentar lagi."

    /**
     * Kode error broker → pesan ramah bahasa Indonesia.
     */
    val MESSAGES: Map<String, String> = mapOf(
        // generik
        "UNKNOWN_ERROR" to "Terjadi gangguan tak terduga di server broker. Coba lagi sebentar lagi; bila terus terjadi, beri tahu dukungan dengan kode ini.",
        "UNSUPPORTED_MESSAGE" to "Aplikasi mengirim permintaan yang tidak dikenali server broker (kemungkinan versi aplikasi sudah lama). Perbarui aplikasi ke versi terbaru.",
        "INVALID_REQUEST" to "Permintaan ke broker tidak valid (data yang dikirim tidak lengkap atau salah). Coba lagi; bila terus terjadi, beri tahu dukungan.",
        "TIMEOUT_ERROR" to "Broker terlalu lama menjawab, jadi permintaan dibatalkan. Coba lagi sebentar lagi.",

        "ENTITY_NOT_FOUND" to "Data yang dicari (order, posisi, atau simbol) tidak ditemukan di broker. Mungkin sudah ditutup atau dihapus — muat ulang datanya.",
        "CANT_ROUTE_REQUEST" to "Server broker sedang tidak bisa dijangkau (kemungkinan maintenance atau gangguan di sisi broker). Data yang tampil adalah data terakhir yang tersimpan — aplikasi akan tersambung sendiri begitu server pulih. Posisi yang terbuka tetap dijaga SL/TP di broker.",
        "FRAME_TOO_LONG" to "Permintaan ke broker terlalu besar untuk diproses. Coba lagi; bila terus terjadi, beri tahu dukungan.",
        "MARKET_CLOSED" to "Pasar sedang tutup, jadi aksi ini tidak bisa dilakukan sekarang. Coba lagi saat pasar buka.",
        "CONCURRENT_MODIFICATION" to "Order sedang diproses oleh aksi lain, jadi perubahan ini ditolak. Tunggu sebentar lalu coba lagi.",
        "BLOCKED_PAYLOAD_TYPE" to "Broker membatasi pengambilan data untuk sementara (terlalu sering meminta). Tunggu beberapa menit, lalu coba lagi — aplikasi akan mencoba sendiri.",
        "OA_AUTH_TOKEN_EXPIRED" to "Sesi cTrader sudah berakhir. Hubungkan ulang lewat tombol cTrader (OAuth).",
        "ACCOUNT_NOT_AUTHORIZED" to "Akun ini belum diotorisasi untuk trading lewat aplikasi. Hubungkan ulang akun lewat cTrader (OAuth).",
        "ALREADY_LOGGED_IN" to "Akun ini sudah terhubung. Tidak ada yang perlu dilakukan.",
        "CH_CLIENT_AUTH_FAILURE" to "Aplikasi tidak dikenali server broker (kredensial aplikasi salah). Beri tahu dukungan — ini masalah pengaturan server, bukan akunmu.",
        "CH_CLIENT_NOT_AUTHENTICATED" to "Aplikasi belum terhubung ke server broker. Coba lagi sebentar lagi.",
        "CH_CLIENT_ALREADY_AUTHENTICATED" to "Aplikasi sudah terhubung. Tidak ada yang perlu dilakukan.",
        "CH_ACCESS_TOKEN_INVALID" to "Sesi cTrader tidak berlaku lagi. Hubungkan ulang lewat tombol cTrader (OAuth).",
        "CH_SERVER_NOT_REACHABLE" to "Server broker tidak bisa dijangkau saat ini. Coba lagi sebentar lagi; bila terus terjadi, kemungkinan ada maintenance.",
        "CH_CTID_TRADER_ACCOUNT_NOT_FOUND" to "Akun trading ini tidak ditemukan di cTrader. Periksa akun yang dipilih, atau hubungkan ulang lewat cTrader (OAuth).",
        "CH_OA_CLIENT_NOT_FOUND" to "Aplikasi tidak terdaftar di server broker. Beri tahu dukungan — ini masalah pengaturan server.",
        "REQUEST_FREQUENCY_EXCEEDED" to "Permintaan ke broker terlalu sering. Tunggu sebentar, lalu coba lagi.",
        "SERVER_IS_UNDER_MAINTENANCE" to "Server cTrader sedang maintenance. Aplikasi akan tersambung sendiri begitu maintenance selesai. Posisi yang terbuka tetap dijaga SL/TP di broker.",
        "CHANNEL_IS_BLOCKED" to "Akses akun ini dibatasi oleh broker. Hubungi broker atau beri tahu dukungan.",
        "CONNECTIONS_LIMIT_EXCEEDED" to "Terlalu banyak koneksi ke broker saat ini. Tunggu sebentar, lalu coba lagi.",

        // trading
        "WORSE_GSL_NOT_ALLOWED" to "Stop-loss terjamin (guaranteed) tidak boleh lebih longgar dari yang sudah ada. Perketat harganya lalu coba lagi.",
        "SYMBOL_HAS_HOLIDAY" to "Simbol ini sedang libur (tidak ada perdagangan). Coba lagi setelah libur selesai.",
        "NOT_SUBSCRIBED_TO_SPOTS" to "Aplikasi belum berlangganan harga untuk simbol ini. Muat ulang halaman.",
        "ALREADY_SUBSCRIBED" to "Aplikasi sudah berlangganan harga ini. Tidak ada yang perlu dilakukan.",
        "SYMBOL_NOT_FOUND" to "Simbol ini tidak ditemukan di broker. Periksa simbolnya.",
        "UNKNOWN_SYMBOL" to "Simbol ini tidak dikenal broker. Periksa simbolnya.",
        "INCORRECT_BOUNDARIES" to "Rentang tanggal yang diminta tidak didukung broker. Pilih periode yang lebih pendek.",
        "NO_QUOTES" to "Tidak ada harga dari broker untuk simbol ini saat ini. Coba lagi sebentar lagi.",

        // volume/risiko
        "NOT_ENOUGH_MONEY" to "Dana tidak cukup untuk margin order ini. Kurangi ukuran lot atau tambah dana.",
        "MAX_EXPOSURE_REACHED" to "Batas total posisi untuk simbol/arrah ini sudah tercapai. Tutup sebagian posisi dulu bila ingin menambah.",

        // posisi
        "POSITION_NOT_FOUND" to "Posisi ini tidak ditemukan (mungkin sudah tertutup). Muat ulang datanya.",
        "ORDER_NOT_FOUND" to "Order ini tidak ditemukan (mungkin sudah tereksekusi atau dibatalkan). Muat ulang datanya.",
        "POSITION_NOT_OPEN" to "Posisi ini sudah tidak terbuka. Muat ulang datanya.",
        "POSITION_LOCKED" to "Posisi ini sedang dikunci (sedang diproses). Tunggu sebentar lalu coba lagi.",
        "TOO_MANY_POSITIONS" to "Jumlah posisi/order maksimum sudah tercapai. Tutup sebagian posisi dulu.",
        "TRADING_BAD_VOLUME" to "Ukuran lot tidak valid untuk order ini. Periksa ukuran lotnya.",
        "TRADING_BAD_STOPS" to "Stop-loss / take-profit tidak valid (mungkin terlalu dekat dengan harga). Sesuaikan jaraknya lalu coba lagi.",
        "TRADING_BAD_PRICES" to "Harga order tidak valid. Periksa harganya lalu coba lagi.",
        "TRADING_BAD_STAKE" to "Nilai order tidak valid. Periksa nominalnya lalu coba lagi.",
        "PROTECTION_IS_TOO_CLOSE_TO_MARKET" to "Stop-loss / take-profit terlalu dekat dengan harga pasar. Beri jarak lebih lebar lalu coba lagi.",
        "TRADING_BAD_EXPIRATION_DATE" to "Tanggal kedaluwarsa order tidak valid. Periksa tanggalnya.",
        "PENDING_EXECUTION" to "Order masih menunggu eksekusi. Tunggu sebentar lalu periksa lagi.",
        "TRADING_DISABLED" to "Trading untuk simbol ini sedang dimatikan broker. Coba simbol lain atau tunggu.",
        "TRADING_NOT_ALLOWED" to "Trading tidak diizinkan untuk akun ini. Periksa status akunmu di broker.",

        // order
        "UNABLE_TO_CANCEL_ORDER" to "Order ini tidak bisa dibatalkan sekarang (mungkin sedang dieksekusi). Coba lagi sebentar lagi.",
        "UNABLE_TO_AMEND_ORDER" to "Order ini tidak bisa diubah sekarang (mungkin sedang dieksekusi). Coba lagi sebentar lagi.",
        "SHORT_SELLING_NOT_ALLOWED" to "Jual (short) tidak diizinkan untuk simbol ini. Hanya beli yang bisa dilakukan.",

        // akun/pnl
        "RET_NO_SUCH_LOGIN" to "Akun login ini tidak ditemukan di broker. Periksa akun yang dipilih.",
        "RET_ACCOUNT_DISABLED" to "Akun ini dinonaktifkan oleh broker. Hubungi broker untuk mengaktifkannya kembali.",
        "NOT_SUBSCRIBED_TO_PNL" to "Aplikasi belum berlangganan data profit/loss akun ini. Muat ulang halaman."
    )

    /** Kunci MESSAGES diurutkan menurun berdasarkan panjang, dicache sekali. */
    private val KNOWN_BY_LEN: List<String> =
        MESSAGES.keys.sortedWith(compareByDescending { it.length })

    /** Kode setelah awalan "CTRADER ERROR:" / "CTRADER MENOLAK ORDER:". */
    private val CODE_AFTER_PREFIX = Regex("CTRADER\\s+(?:ERROR|MENOLAK ORDER):\\s*([A-Z][A-Z0-9_]{3,})")

    /**
     * Mengekstrak kode errorCode broker dari pesan mentah.
     * Pertama mencoba kunci yang dikenal, terpanjang dulu, lalu fallback ke pola
     * "CTRADER ERROR: <KODE>" / "CTRADER MENOLAK ORDER: <KODE>".
     */
    fun extractCode(raw: String?): String? {
        // Null, empty or whitespace-only input gives null before any matching is tried.
        if (raw.isNullOrBlank()) return null
        // Upper-casing lets the all-upper-case keys and regex match input in any case, e.g.
        // "ctrader error: market_closed" still finds MARKET_CLOSED.
        val u = raw.uppercase()
        // This is a plain substring test, so a key matches anywhere in the text, even inside a
        // longer word. Trying longer keys first means a longer key that contains a shorter one is
        // found before it. Keys of equal length keep the map's insertion order, because sortedWith
        // is stable.
        for (k in KNOWN_BY_LEN) if (k in u) return k
        // The regex is reached only when no known key occurs anywhere. It needs the prefix
        // followed by a code that starts with a letter and has at least four characters. For
        // example, "CTRADER ERROR: ABC" does not match, and the function returns null.
        val m = CODE_AFTER_PREFIX.find(u)
        // Group 1 holds the code. A code that is not a MESSAGES key, such as "FOO_BAR", is still
        // returned as found.
        return m?.groupValues?.getOrNull(1)
    }

    /**
     * Mengembalikan (pesanRamahBahasaIndonesia, kodeErrorDiekstrak-atauNull)
     * untuk pesan error broker mentah. Menormalkan ke
     * `TIMEOUT_ERROR`/`CH_SERVER_NOT_REACHABLE` bila pesannya mengandung
     * "timeout"/"tidak bisa menghubungi", apa adanya untuk pesan tanpa kode
     * yang dikenal selain itu, dan ("", null) untuk pesan kosong atau "null".
     */
    fun describe(raw: String?): Pair<String, String?> {
        // Blank input, or the literal text "null" in any case with surrounding spaces ignored,
        // yields an empty message and no code, so the caller gets nothing to show.
        if (raw.isNullOrBlank() || raw.trim().equals("null", ignoreCase = true)) return Pair("", null)
        val code = extractCode(raw)
        // A code that is missing from MESSAGES can only come from the prefix regex, and it falls
        // back to GENERIC_MESSAGE. For example, "cTrader error: FOO_BAR" gives (GENERIC_MESSAGE,
        // "FOO_BAR").
        if (code != null) return Pair(MESSAGES[code] ?: GENERIC_MESSAGE, code)
        // The keyword checks run only when no code was found. They work on lower-cased text, so
        // "Read Timeout" and "READ TIMEOUT" match alike.
        val low = raw.lowercase()
        // "timeout" is tested before the unreachable phrase, so text containing both maps to
        // TIMEOUT_ERROR.
        if ("timeout" in low) return Pair(MESSAGES["TIMEOUT_ERROR"] ?: GENERIC_MESSAGE, "TIMEOUT_ERROR")
        // The Indonesian phrase is matched as a plain substring of the lower-cased text. The
        // result reports CH_SERVER_NOT_REACHABLE even though that code never appeared in the
        // input.
        if ("tidak bisa menghubungi" in low) return Pair(MESSAGES["CH_SERVER_NOT_REACHABLE"] ?: GENERIC_MESSAGE, "CH_SERVER_NOT_REACHABLE")
        // Any other text is returned unchanged with a null code, so the caller shows the raw
        // broker wording.
        return Pair(raw, null)
    }

    /**
     * Mengambil kalimat pertama pesan (dipisah pada ". "), ditambah titik
     * bila kalimat itu terpotong dari kalimat berikutnya.
     */
    fun firstSentence(msg: String): String {
        // Trimming first keeps leading and trailing whitespace out of the result. Input that is
        // only whitespace returns "".
        val m = msg.trim()
        if (m.isEmpty()) return m
        // Only a period followed by exactly one space counts as a boundary; "a.b" or a period
        // before a newline does not split. For example, "Pasar tutup. Coba lagi." becomes ["Pasar
        // tutup", "Coba lagi."].
        val parts = m.split(". ")
        val head = parts[0]
        // The split drops the period from the head, so it is added back when more text followed.
        // The example above gives "Pasar tutup.". If the head already ends with a period, as with
        // "Tunggu.. lagi", where the head is "Tunggu.", nothing is added. A message with no
        // boundary comes back trimmed but otherwise unchanged, with or without a final period.
        return if (parts.size > 1 && !head.endsWith(".")) "$head." else head
    }
}
