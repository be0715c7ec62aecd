package bf.lebinaire.wabackup

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

// Numéros autorisés / bloqués (`blocked_numbers` / `allowed_numbers`).
fun protectionBlockedNumbers(scope: CoroutineScope, ctx: Context) =
  { list: List<String> ->
    protectionTabSave(scope, ctx, JSONObject().put("blocked_numbers", JSONArray(list)))
    Unit
  }
