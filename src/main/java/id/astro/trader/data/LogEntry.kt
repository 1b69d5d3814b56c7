package id.astro.trader.data

/** Entri log ringkas, dengan [kind]/[detail]/[code] opsional. */
data class LogEntry(
    val time: String,
    val text: String,
    val id: String = "",
    val kind: String = "",
    val detail: String = "",
    val code: String = ""
)
