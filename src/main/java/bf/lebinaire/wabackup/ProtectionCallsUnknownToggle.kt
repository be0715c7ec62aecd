/*
 * Builds the switch callback that passes just the calls_block_unknown flag, with its new value, to
 * protectionTabSave.
 */
package bf.lebinaire.wabackup

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

fun protectionCallsUnknownToggle(scope: CoroutineScope, ctx: Context) =
  { v: Boolean -> protectionTabSave(scope, ctx, JSONObject().put("calls_block_unknown", v)); Unit }
