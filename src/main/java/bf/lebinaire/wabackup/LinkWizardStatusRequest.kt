package bf.lebinaire.wabackup

import android.content.Context

// On interroge le statut de la liaison.
suspend fun linkWizardStatusRequest(ctx: Context) =
    Api.call(ctx, "GET", "/api/link/status")
