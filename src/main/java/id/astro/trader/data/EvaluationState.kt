package id.astro.trader.data

// Ringkasan evaluasi.
data class EvaluationState(
    val summary: EvalSummary = EvalSummary(),
    val summaries: List<EvalSummary> = emptyList(),
    val totalTs: Int = 0,
    val watching: Int = 0,
    val tpAfterClose: Int = 0,
    val slAfterClose: Int = 0,
    val tsRows: List<TsAuditRow> = emptyList(),
    val byHour: List<EvalGroupRow> = emptyList(),
    val bySession: List<EvalGroupRow> = emptyList(),
    val byDay: List<EvalGroupRow> = emptyList(),
    val period: String = "today",
    val periodLabel: String = "Hari Ini",
    val currency: String = "USD",
    // Audit TS-side
    val tsVerdictRows: List<TsVerdictRow> = emptyList(),
    val tsTepat: Int = 0,
    val tsMerugikan: Int = 0,
    val tsTidakCukup: Int = 0,
    // Pelajaran VIRGO
    val lessons: List<VirgoLesson> = emptyList(),
    val lessonsLoaded: Boolean = false,
    val lessonsAvailable: Boolean = true,
    val tradesAnalyzed: Int = 0,
    // Aturan usulan
    val proposals: List<VirgoProposal> = emptyList(),
    val proposalsLoaded: Boolean = false,
    val proposalsAvailable: Boolean = true,
    // Alasan daftar usulan kosong; string kosong bila tidak ada.
    val proposalsEmptyReason: String = "",
    // Mendekati Terpicu
    val nearMiss: NearMissSummary? = null,
    // Pembelajaran otonom
    val autoLearnEnabled: Boolean = true,
    val autoLearnLoaded: Boolean = false,
    val autoLearnAvailable: Boolean = true,
    // Audit aksi
    val auditEntries: List<EvalAuditEntry> = emptyList(),
    // Antrean usulan LLM
    val llmReviews: List<LlmReviewItem> = emptyList(),
    val llmReviewRules: List<LlmReviewRule> = emptyList(),
    val llmReviewPending: Int = 0,
    val llmReviewLoaded: Boolean = false,
    val auditLoaded: Boolean = false,
    val auditAvailable: Boolean = true,
    // Pesan hasil aksi terakhir.
    val actionMessage: String? = null,
    val actionOk: Boolean = true,
    // ID usulan yang sedang diproses.
    val actingProposalId: String? = null,
)
