/*
 * Click handler that calls protectionTabPickTime with the stored start, or 22:00 when it is
 * absent, and protectionNightFromChange as its callback.
 */
package bf.lebinaire.wabackup

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

fun protectionNightFromClick(night: JSONObject, scope: CoroutineScope, ctx: Context) =
  { protectionTabPickTime(ctx, night.optString("from", "22:00"),
    protectionNightFromChange(scope, ctx, night)) }
