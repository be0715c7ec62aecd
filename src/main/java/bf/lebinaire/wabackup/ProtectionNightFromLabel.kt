/*
 * Row content for the start-time button: it shows night's from value, or 22:00 when that key is
 * absent, like the picker default.
 */
package bf.lebinaire.wabackup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

fun protectionNightFromLabel(night: JSONObject): @Composable RowScope.() -> Unit =
  {
    Text(night.optString("from", "22:00"))
  }
