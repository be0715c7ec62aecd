/*
 * Builds the switch callback that sends only calls_block_all, with its new value, to
 * protectionTabSave.
 */
package bf.lebinaire.wabackup

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

fun protectionCallsAllToggle(scope: CoroutineScope, ctx: Context) =
  { v: Boolean -> protectionTabSave(scope, ctx, JSONObject().put("calls_block_all", v)); Unit }
