package bf.lebinaire.wabackup

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Mode nuit : on/off + plage horaire (from/to).
fun protectionNightToggle(scope: CoroutineScope, ctx: Context, night: JSONObject) =
  { v: Boolean -> protectionTabSave(scope, ctx, JSONObject().put("night", JSONObject(night.toString()).put("on", v))); Unit }
