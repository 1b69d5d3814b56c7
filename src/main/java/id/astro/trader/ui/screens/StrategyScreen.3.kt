package id.astro.trader.ui.screens

// Builds the LLM status detail text from the status code, label, last broker time and last error.
fun llmStatusDetail1058(
    llmStatus: String,
    llmStatusLabel: String,
    llmLastAtBrokerClock: String,
    llmLastError: String,
): String {
    // Empty only when status, time and error are all blank; a label alone still yields nothing.
    if (llmStatus.isBlank() && llmLastAtBrokerClock.isBlank() && llmLastError.isBlank()) return ""
    // Unknown codes show the label, or the raw code when the label is blank.
    val statusText = when (llmStatus) {
        "auth_error" -> "kunci tidak valid"
        "insufficient_balance" -> "saldo kosong"
        "unavailable" -> "tidak tersedia"
        "ok" -> "aktif (tidak ada 2 gagal beruntun)"
        "not_configured" -> "belum dikonfigurasi"
        else -> llmStatusLabel.ifBlank { llmStatus }
    }
    val parts = mutableListOf<String>().apply {
        add("Status LLM: $statusText")
        if (llmLastAtBrokerClock.isNotBlank()) add("terakhir $llmLastAtBrokerClock")
        if (llmLastError.isNotBlank()) add("kesalahan terakhir: $llmLastError")
    }
    // Example: "Status LLM: saldo kosong · terakhir 10:05".
    return parts.joinToString(" · ")
}
