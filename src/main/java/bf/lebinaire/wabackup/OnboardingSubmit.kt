package bf.lebinaire.wabackup

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Onboarding : envoie l'inscription ou la récupération, enregistre le jeton,
// le nom et le numéro, puis prévient l'appelant via `onNew` (avec le code de
// récupération) ou `onRecovered`.
suspend fun onboardingSubmit(
    ctx: Context,
    onNew: (String) -> Unit,
    onRecovered: () -> Unit,
    phone: MutableState<String>,
    tab: MutableState<Int>,
    name: MutableState<String>,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    err: MutableState<String>
) {
    val body = JSONObject()
        .put("phone", normNumber(phone.value))
        .put("device", Build.MODEL)
    // The request runs on the IO dispatcher; the state updates below resume on the caller's
    // context.
    val res = withContext(Dispatchers.IO) {
        onboardingRegisterRequest(ctx, body, tab, name, code)
    }
    // busy is reset on both success and failure.
    busy.value = false
    // On failure nothing is saved and neither callback runs.
    if (!res.ok) { err.value = res.err; return }
    Prefs.put(ctx, "token", res.j.optString("token"))
    // The typed name is used only when the response has no user object.
    Prefs.put(ctx, "name",
        (res.j.optJSONObject("user")?.optString("name")) ?: name.value)
    Prefs.put(ctx, "phone", normNumber(phone.value))
    if (tab.value == 0) onNew(res.j.optString("recovery_code"))
    else onRecovered()
}
