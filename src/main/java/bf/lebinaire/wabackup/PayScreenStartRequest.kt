package bf.lebinaire.wabackup

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Lance le paiement pour la durée, le numéro et l'OTP saisis.
suspend fun payScreenStartRequest(
    ctx: Context,
    months: MutableState<Int>,
    phone: MutableState<String>,
    otp: MutableState<String>
) = Api.call(ctx, "POST", "/api/pay/start",
    JSONObject().put("months", months.value)
        .put("phone", phone.value)
        .put("otp", otp.value))
