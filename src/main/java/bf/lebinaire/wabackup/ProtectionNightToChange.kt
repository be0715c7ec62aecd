/*
 * End-time callback: it sends a parsed copy of night with to replaced, so night's other keys are
 * kept.
 */
package bf.lebinaire.wabackup

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

fun protectionNightToChange(scope: CoroutineScope, ctx: Context, night: JSONObject) =
  { v: String ->
    protectionTabSave(scope, ctx,
      JSONObject().put("night", JSONObject(night.toString()).put("to", v)))
    Unit
  }
