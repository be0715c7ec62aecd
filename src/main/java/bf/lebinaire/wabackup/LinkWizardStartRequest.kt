package bf.lebinaire.wabackup

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Étape téléphone : démarre la liaison en mode code.
suspend fun linkWizardStartRequest(ctx: Context, phone: MutableState<String>) =
    Api.call(ctx, "POST", "/api/link/start",
        JSONObject().put("mode", "code").put("phone", normNumber(phone.value)))
