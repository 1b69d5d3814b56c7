/*
 * Validates a password and PIN change, posts it to the server, and reports the outcome through
 * onResult with a user-facing message. The checks run in order, so the first failing rule decides
 * the message. At least one of the new password or new PIN must be given, and only the filled ones
 * are sent. On success, a new PIN is saved to prefs and marked in state before showMessage and
 * onResult.
 */
package id.astro.trader

import id.astro.trader.data.optNullableString
import org.json.JSONObject

internal suspend fun MainViewModel.runChangePassword(oldPass: String, newPass: String, newPin: String, onResult: (Boolean, String) -> Unit) {
    if (oldPass.isBlank()) {
        onResult(false, "Sandi lama wajib diisi.")
        return
    }
    if (newPass.isNotBlank() && newPass.length < 6) {
        onResult(false, "Sandi baru minimal 6 karakter.")
        return
    }
    // A blank PIN skips this check: "0123" passes, while "123" or "12a4" fail.
    if (newPin.isNotBlank() && !(newPin.length == 4 && newPin.all { it.isDigit() })) {
        onResult(false, "PIN harus tepat 4 digit angka.")
        return
    }
    if (newPass.isBlank() && newPin.isBlank()) {
        onResult(false, "Isi sandi baru atau PIN baru.")
        return
    }
    val body = JSONObject().apply {
        put("old_password", oldPass)
        // Blank fields are left out of the body, so the server only changes what was filled in.
        if (newPass.isNotBlank()) put("new_password", newPass)
        if (newPin.isNotBlank()) put("new_pin", newPin)
    }
    // A 401 here is a wrong old password, not an ended session, so it must not log out.
    val result = api.postJsonNoAuth("/api/v1/auth/change-password", body)
    // A zero code or missing body means the server could not be reached.
    if (result.code == 0 || result.body == null) {
        onResult(false, "Tidak dapat menghubungi server.")
        return
    }
    // Success needs both a 2xx code and ok true. A 200 with ok false takes the error path below.
    val ok = result.body?.optBoolean("ok", false) == true
    if (result.code in 200..299 && ok) {
        if (newPin.isNotBlank()) {
            prefs.authPin = newPin
            state = state.copy(hasPin = true)
        }
        val msg = when {
            newPass.isNotBlank() && newPin.isNotBlank() -> "Sandi dan PIN berhasil diubah."
            newPass.isNotBlank() -> "Sandi berhasil diubah."
            else -> "PIN berhasil diubah."
        }
        showMessage(msg)
        onResult(true, msg)
        return
    }
    val detail = result.body?.optNullableString("detail").orEmpty()
    val msg = when {
        // A 401 wins over any detail text the server sends.
        result.code == 401 -> "Sandi lama salah."
        detail.isNotBlank() -> detail
        else -> "Gagal mengubah sandi (server menjawab ${result.code})."
    }
    onResult(false, msg)
}
