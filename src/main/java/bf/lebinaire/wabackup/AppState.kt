package bf.lebinaire.wabackup

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/** État partagé entre l'interface, le service et la synchronisation. */
object AppState {
    val locked = MutableStateFlow(false)
    val loggedOut = MutableStateFlow(false)
    /** Profil du compte (GET /api/me), null tant qu'il n'est pas chargé. */
    val me = MutableStateFlow<JSONObject?>(null)
    val pending = MutableStateFlow(0)
    val ws = MutableStateFlow(false)
    /** Révision des données locales : les écrans qui lisent Db se rechargent quand elle change. */
    val rev = MutableStateFlow(0)

    fun bump() = rev.update { it + 1 }
}
