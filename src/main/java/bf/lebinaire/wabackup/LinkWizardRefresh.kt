package bf.lebinaire.wabackup

import android.content.Context

// On rafraîchit le profil du compte.
suspend fun linkWizardRefresh(ctx: Context) { Api.refreshMe(ctx) }
