package id.astro.trader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.trader.data.AstroApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.abs

class MainViewModel : ViewModel() {
    internal var manualDisconnected = false

    private val api: AstroApi = AstroApi

    /** Setujui / tolak / batalkan satu usulan. */
    fun proposalAction(proposalId: String, action: String) {
        // actingProposalId works as a single in-flight lock, so only one proposal action runs at a
        // time. Unknown ids are ignored.
        if (state.evaluation.proposals.none { it.id == proposalId } ||
            state.evaluation.actingProposalId != null) return
        state = state.copy(evaluation = state.evaluation.copy(
            actingProposalId = proposalId,
            evalActionMessage = null,
        ))
        viewModelScope.launch {
            val res = api.postJsonResult("/api/v1/evaluation/proposals/$proposalId/$action", JSONObject())
            // Transport/parse failure — JANGAN biarkan UI berputar selamanya tanpa pesan.
            if (res.code == 0 || res.body == null) {
                state = state.copy(evaluation = state.evaluation.copy(
                    actingProposalId = null,
                    evalActionMessage = "Gagal menghubungi server — status usulan tidak berubah.",
                    evalActionOk = false,
                ))
                return@launch
            }
            val body = res.body
            if (!body.optBoolean("ok", false)) {
                // Tolak dari server — status TETAP, beritahu operator.
                val reason = body.optString("detail").ifBlank { body.optString("reason").ifBlank { "Ditolak server." } }
                state = state.copy(evaluation = state.evaluation.copy(
                    actingProposalId = null,
                    evalActionMessage = reason,
                    evalActionOk = false,
                ))
                return@launch
            }
            // The lock is cleared only after the refresh, so the buttons stay disabled until the
            // lists are current.
            refreshProposalsAndAudit()
            state = state.copy(evaluation = state.evaluation.copy(
                actingProposalId = null,
                evalActionOk = true,
                evalActionMessage = when (action) {
                    "apply" -> "Usulan disetujui dan diterapkan."
                    "reject" -> "Usulan ditolak."
                    else -> "Perubahan dikembalikan seperti semula."
                },
            ))
        }
    }

    /** Toggle pembelajaran otomatis (apply proposal kuat) — server-authoritative. */
    fun setAutoLearn(enabled: Boolean) {
        // Captured before the optimistic update so failures can restore it.
        val previous = state.evaluation.autoLearnEnabled
        state = state.copy(evaluation = state.evaluation.copy(
            autoLearnEnabled = enabled,
            evalActionMessage = null,
        ))
        viewModelScope.launch {
            val res = api.postJsonResult("/api/v1/evaluation/auto-learn", JSONObject().put("enabled", enabled))
            if (res.code == 0 || res.body == null) {
                // Gagal jaringan — KEMBALIKAN toggle ke status sebelumnya (server tidak berubah).
                state = state.copy(evaluation = state.evaluation.copy(
                    autoLearnEnabled = previous,
                    evalActionMessage = "Gagal menghubungi server — pembelajaran otomatis tetap ${if (previous) "ON" else "OFF"}.",
                    evalActionOk = false,
                ))
                return@launch
            }
            val body = res.body
            // A missing "ok" counts as success here, unlike proposalAction, where only an explicit
            // true does.
            if (!body.optBoolean("ok", true)) {
                val reason = body.optString("detail").ifBlank { body.optString("reason").ifBlank { "Ditolak server." } }
                state = state.copy(evaluation = state.evaluation.copy(
                    autoLearnEnabled = previous,
                    evalActionMessage = reason,
                    evalActionOk = false,
                ))
                return@launch
            }
            // The server's value wins. The requested value is used only when the response omits
            // "enabled".
            val on = body.optBoolean("enabled", enabled)
            state = state.copy(evaluation = state.evaluation.copy(
                autoLearnEnabled = on,
                evalActionOk = true,
                evalActionMessage = if (on) "Pembelajaran otomatis ON — usulan kuat diterapkan otomatis."
                else "Pembelajaran otomatis OFF — usulan kuat tidak diterapkan otomatis.",
            ))
        }
    }

    fun clearEvalActionMessage() {
        state = state.copy(evaluation = state.evaluation.copy(evalActionMessage = null))
    }

    // --- Refresh ---------------------------------------------------------
    internal suspend fun loadJournalAndEvaluation(period: String, label: String) {
        if (manualDisconnected) return
        try {
            // Lakukan bersamaan.
            coroutineScope {
                val journalJob = async { loadJournal(period, label) }
                val evaluationJob = async { loadEvaluation(period, label) }
                journalJob.await()
                evaluationJob.await()
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the caller's scope still cancels; only real load
            // failures are swallowed.
            throw ce
        } catch (e: Exception) {
            // Kegagalan pemuatan diabaikan.
        }
    }

    // --- Helpers ---------------------------------------------------------

    // Tambahkan equity terkini ke kurva bila berbeda dari titik terakhir; simpan 120 titik terakhir.
    private fun applyDailyEquityCurve() {
        // Reads the journal curve but writes the dashboard curve. An empty journal curve leaves
        // the dashboard curve unchanged.
        val curve = state.journal.equityCurve
        if (curve.isEmpty()) {
            return
        }
        val equity = state.dashboard.equity.toFloat()
        // The 0.01 tolerance absorbs float rounding. A last point of 1000.00 and equity of
        // 1000.004 appends nothing, while 1000.02 appends.
        val syncedCurve = if (abs(curve.last() - equity) < 0.01f) {
            curve
        } else {
            curve + equity
        }
        state = state.copy(
            dashboard = state.dashboard.copy(
                equityCurve = syncedCurve.takeLast(120),
            ),
        )
    }
}
