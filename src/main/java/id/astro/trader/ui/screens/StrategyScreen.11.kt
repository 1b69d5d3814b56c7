package id.astro.trader.ui.screens

import androidx.compose.runtime.MutableState
import id.astro.trader.data.AstroApi
import id.astro.trader.data.StrategyItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file holds one part of the strategy screen's top-level functions: small helpers that read and write
// the editor's state, and the two routines that save or reset strategy parameters against the server.
// Members used here but declared in other parts:
// private fun inertKeysFor(strategyKey: String): Set<String>
// private fun categorizeStrategyFields(cfg: List<Pair<String, String>>, skipKeys: Set<String>): Triple<List<Pair<String, String>>, List<Pair<String, String>>, List<Pair<String, String>>>
// private fun jsonToStringMap(obj: JSONObject): Map<String, String>
// private fun isBoolValue(v: String): Boolean
// private fun fmtBound(v: Double): String
// private fun writeForm(state: MutableState<Map<String, String>>, map: Map<String, String>)
// private fun writeNotice(state: MutableState<String>, s: String)
private fun readForm(state: MutableState<Map<String, String>>): Map<String, String> = state.value
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value
private fun writeBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readNotice(state: MutableState<String>): String = state.value
private fun readNoticeError(state: MutableState<Boolean>): Boolean = state.value
private fun writeNoticeError(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readResetConfirm(state: MutableState<Boolean>): Boolean = state.value
private fun writeResetConfirm(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun setNotice(n: MutableState<String>, e: MutableState<Boolean>, msg: String, err: Boolean) {
    writeNotice(n, msg); writeNoticeError(e, err)
}

private fun doSave(item: StrategyItem, scope: CoroutineScope,
                   form: MutableState<Map<String, String>>, notice: MutableState<String>,
                   noticeError: MutableState<Boolean>, busy: MutableState<Boolean>,
                   api: AstroApi) {
    val out = JSONObject()
    for ((k, v) in readForm(form)) {
        // The type of the stored value decides how the input is parsed. Form keys that are not in
        // item.config are skipped and never sent.
        val orig = item.config.firstOrNull { it.first == k }?.second ?: continue
        val parsed: Any? = when {
            // Boolean fields cannot fail: any text other than "true" (any case) is saved as false.
            isBoolValue(orig) -> v.equals("true", ignoreCase = true)
            // Inputs that look like integers are sent as Int, anything else as Double. For example
            // "5" becomes 5 and "5.0" becomes 5.0. "99999999999" matches the pattern but overflows
            // Int, so it becomes null and is reported as invalid.
            orig.toDoubleOrNull() != null -> if (Regex("-?\\d+").matches(v)) v.toIntOrNull()
            else v.toDoubleOrNull()
            else -> v
        }
        // The first invalid field stops the whole save. Nothing is sent and busy is never set.
        if (parsed == null) {
            setNotice(notice, noticeError, "Nilai $k tidak valid.", true); return
        }
        // Pre-check client terhadap range server
        // → error terlokalisasi di field, bukan error umum sesudah round-trip.
        // Field yang TIDAK disentuh lolos tanpa cek (hanya field yang diedit).
        if (parsed is Number && v != orig) {
            val spec = item.paramSpecs[k]
            val dv = parsed.toDouble()
            val lo = spec?.min
            val hi = spec?.max
            // A missing bound is not checked, so a spec with only min or only max limits one side.
            if ((lo != null && dv < lo) || (hi != null && dv > hi)) {
                val rng = when {
                    lo != null && hi != null -> "batas server ${fmtBound(lo)}–${fmtBound(hi)}"
                    lo != null -> "minimal ${fmtBound(lo)}"
                    hi != null -> "maksimal ${fmtBound(hi)}"
                    else -> "di luar batas server"
                }
                setNotice(notice, noticeError, "Nilai $k $v di luar $rng.", true)
                return
            }
        }
        out.put(k, parsed)
    }
    // Reached only when no form key matches item.config.
    if (out.length() == 0) {
        setNotice(notice, noticeError, "Tidak ada parameter yang bisa diubah.", true); return
    }
    // Busy is set only after every field has passed the local checks.
    writeBusy(busy, true)
    scope.launch {
        try {
            val res = api.postJson(
                "/api/v1/strategies/config",
                JSONObject().put("name", item.backendKey).put("config", out)
            )
            if (res?.optBoolean("ok") == true) {
                // `rejected` = field di luar batas yang ditolak server. Nilai yang ditolak
                // tidak tersimpan — kembalikan config efektif ke form + error yang menyebut field-nya.
                val rejected = ArrayList<String>()
                res.optJSONArray("rejected")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        // Blank entries are dropped, so they never count as rejections.
                        val r = arr.optString(i, "")
                        if (r.isNotBlank()) rejected.add(r)
                    }
                }
                if (rejected.isNotEmpty()) {
                    val effective = jsonToStringMap(res.optJSONObject("config"))
                    if (effective.isNotEmpty()) {
                        val revert = readForm(form).toMutableMap()
                        // Only the rejected keys are reverted, so accepted edits stay in the form.
                        // If the server sends no config, the form stays unchanged but the error is
                        // still shown.
                        for (k in rejected) effective[k]?.let { revert[k] = it }
                        writeForm(form, revert)
                    }
                    setNotice(
                        notice, noticeError,
                        "Ditolak server: ${rejected.joinToString(", ")} " +
                            "(di luar batas). Nilai dikembalikan ke yang tersimpan.",
                        true
                    )
                    // Leaving here still runs the finally block, so busy is cleared.
                    return@launch
                }
                setNotice(notice, noticeError, "Parameter strategi tersimpan.", false)
            } else {
                setNotice(notice, noticeError, "Gagal menyimpan parameter.", true)
            }
        } catch (_: Exception) {
            setNotice(notice, noticeError, "Gagal menyimpan parameter.", true)
        } finally {
            writeBusy(busy, false)
        }
    }
}

private fun doReset(scope: CoroutineScope,
                    resetConfirm: MutableState<Boolean>, busy: MutableState<Boolean>,
                    api: AstroApi, item: StrategyItem,
                    form: MutableState<Map<String, String>>,
                    notice: MutableState<String>,
                    noticeError: MutableState<Boolean>) {
    // Closes the confirmation before the request so it does not stay open while busy.
    writeResetConfirm(resetConfirm, false)
    writeBusy(busy, true)
    scope.launch {
        try {
            val res = api.postJson(
                "/api/v1/strategies/reset",
                JSONObject().put("name", item.backendKey)
            )
            if (res?.optBoolean("ok") == true) {
                // Only the first two lists of the Triple are used; the third never reaches the
                // form.
                val (edit, lock) = categorizeStrategyFields(
                    jsonToStringMap(res.optJSONObject("config")).toList(),
                    inertKeysFor(item.backendKey)
                )
                // Replaces the whole form, so unsaved edits are lost. If a key is in both lists,
                // the value from lock wins.
                writeForm(form, (edit + lock).toMap())
                setNotice(notice, noticeError, "Parameter sudah kembali ke setelan pabrik.", false)
            } else {
                setNotice(notice, noticeError, "Gagal mereset parameter.", true)
            }
        } catch (_: Exception) {
            setNotice(notice, noticeError, "Gagal mereset parameter.", true)
        } finally {
            writeBusy(busy, false)
        }
    }
}
