package id.astro.trader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.astro.trader.data.AppPrefs
import id.astro.trader.data.AstroApi
import id.astro.trader.data.JournalState
import id.astro.trader.data.optNullableString
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel(
    private val prefs: AppPrefs,
    private val api: AstroApi,
) : ViewModel() {

    private var journalLoadJob: Job? = null
    private var journalLoadPeriod: String? = null
    private var manualDisconnected = false

    fun selectPeriod(period: String, label: String) {
        // While manually disconnected, only local state is reset and nothing is fetched.
        if (manualDisconnected) {
            setState(
                state.copy(
                    journal = JournalState(
                        period = period,
                        periodLabel = label,
                    ),
                    evaluation = resetForDisconnect(state.evaluation, period, label),
                    journalLoading = false,
                ),
            )
            return
        }
        // Cancel any earlier load so a slower response for the previous period cannot overwrite
        // this one.
        journalLoadJob?.cancel()
        journalLoadPeriod = null
        // On a cache hit, only the evaluation is fetched and the journal stays as cached.
        if (applyJournalCache(period)) {
            setState(
                state.copy(
                    evaluation = resetForPeriod(state.evaluation, period, label),
                    journalLoading = false,
                ),
            )
            journalLoadJob = viewModelScope.launch {
                loadEvaluationOnly(period, label)
            }
            return
        }
        setState(
            state.copy(
                evaluation = resetForPeriod(state.evaluation, period, label),
                journal = JournalState(
                    period = period,
                    periodLabel = label,
                ),
                journalLoading = true,
            ),
        )
        journalLoadPeriod = period
        journalLoadJob = viewModelScope.launch {
            try {
                loadJournalAndEvaluation(period, label)
            } finally {
                // Runs on success, failure and cancellation, so the loading flag is always cleared
                // when this job ends.
                setState(
                    state.copy(
                        journalLoading = false,
                    ),
                )
            }
        }
    }

    fun setFontScale(scale: Float) {
        prefs.setFontScale(scale)
        // State takes the value read back from prefs, not the argument, so both always agree.
        setState(
            state.copy(
                fontScale = prefs.getFontScale(),
            ),
        )
    }

    fun toggleBot() {
        // Target is taken from the state before the request, so it flips whatever the dashboard
        // last showed.
        val target = !state.dashboard.botRunning
        viewModelScope.launch {
            val r = api.postJson("/api/v1/bot/power", JSONObject().put("enabled", target))
            if (r == null) {
                showMessage("Tidak dapat mengubah status bot.")
                return@launch
            }
            // The server's reported state wins; the requested target is used only if "enabled" is
            // absent.
            val running = r.optBoolean("enabled", target)
            setState(
                state.copy(
                    botRunning = running,
                    dashboard = state.dashboard.copy(
                        botPaused = !running,
                        botRunning = running,
                    ),
                ),
            )
            showMessage(if (running) "Bot dijalankan" else "Bot dihentikan")
            loadTickerOnly()
        }
    }

    // ── LLM API Key helpers ────────────────────────────────────────────
    fun loadLlmKey() {
        // When logged out, this returns silently without setting an error.
        if (!state.loggedIn) return
        viewModelScope.launch {
            setLlmKeyLoading(true)
            setLlmKeyError(null)
            val r = api.getObject("/api/v1/llm-key")
            if (r == null) {
                setLlmKeyError("Tidak dapat memuat API Key LLM.")
            } else {
                setLlmKeyConfigured(r.optBoolean("configured", false))
                setLlmKeyCanEdit(r.optBoolean("can_edit", false))
                setLlmKey(r.optNullableString("api_key"))
            }
            setLlmKeyLoading(false)
        }
    }

    fun saveLlmKey(key: String, onResult: (Boolean, String?) -> Unit = { _, _ -> }) {
        if (!state.loggedIn) {
            onResult(false, "Belum login.")
            return
        }
        viewModelScope.launch {
            setLlmKeyLoading(true)
            setLlmKeyError(null)
            val result = api.postJsonResult(
                "/api/v1/llm-key",
                JSONObject().put("api_key", key),
            )
            // Loading is cleared before branching, so every outcome below sees it false.
            setLlmKeyLoading(false)
            when {
                // Success needs both HTTP 200 and "ok": true; a 200 without ok falls through to
                // the generic error.
                result.code == 200 && result.body?.optBoolean("ok", false) == true -> {
                    // If the response omits "configured", a non-blank key counts as configured.
                    val configured = result.body?.optBoolean("configured", key.isNotBlank()) ?: key.isNotBlank()
                    setLlmKeyConfigured(configured)
                    setLlmKey(key)
                    onResult(true, null)
                }
                result.code == 403 -> {
                    setLlmKeyError("Hanya admin/developer yang dapat mengubah API Key LLM.")
                    onResult(false, llmKeyError)
                }
                result.code == 400 -> {
                    setLlmKeyError("API key LLM harus diawali 'sk-' atau 'rc_live_'")
                    onResult(false, llmKeyError)
                }
                else -> {
                    setLlmKeyError("Tidak dapat menyimpan API Key LLM.")
                    onResult(false, llmKeyError)
                }
            }
        }
    }

}
