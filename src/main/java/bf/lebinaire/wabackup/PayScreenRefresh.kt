package bf.lebinaire.wabackup

import android.content.Context

// Écran Paiement : on rafraîchit le profil du compte.
suspend fun payScreenRefresh(ctx: Context) { Api.refreshMe(ctx) }
