/*
 * Builds the hours callback: it sends a parsed copy of ab with hours replaced, so ab itself stays
 * unmodified.
 */
package bf.lebinaire.wabackup

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

fun protectionAutoBlockHours(scope: CoroutineScope, ctx: Context, ab: JSONObject) =
  { v: Int ->
    protectionTabSave(scope, ctx,
      JSONObject().put("auto_block", JSONObject(ab.toString()).put("hours", v)))
    Unit
  }
