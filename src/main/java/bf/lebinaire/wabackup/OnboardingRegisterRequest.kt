/*
 * Posts the onboarding request: tab 0 registers with the trimmed name, any other tab recovers with
 * the trimmed code, both written into the caller's body.
 */
package bf.lebinaire.wabackup

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import java.util.TimeZone

// Onboarding : création de compte ou récupération par code selon l'onglet.
suspend fun onboardingRegisterRequest(
    ctx: Context,
    body: JSONObject,
    tab: MutableState<Int>,
    name: MutableState<String>,
    code: MutableState<String>
): Api.Res {
    return if (tab.value == 0)
        // tz_min is the raw zone offset in minutes, ignoring daylight saving: UTC+1 gives 3600000
        // / 60000 = 60.
        Api.call(ctx, "POST", "/api/register",
            body.put("name", name.value.trim())
                .put("tz_min",
                    TimeZone.getDefault().rawOffset / 60000),
            false)
    else
        Api.call(ctx, "POST", "/api/recover",
            body.put("code", code.value.trim()),
            false)
}
