/*
 * Builds the callback that sends the whole allowed list to protectionTabSave as an allowed_numbers
 * JSON array.
 */
package bf.lebinaire.wabackup

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

fun protectionAllowedNumbers(scope: CoroutineScope, ctx: Context) =
  { list: List<String> ->
    protectionTabSave(scope, ctx, JSONObject().put("allowed_numbers", JSONArray(list)))
    Unit
  }
