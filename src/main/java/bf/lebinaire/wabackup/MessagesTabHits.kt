package bf.lebinaire.wabackup

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Hits: starred messages when favs is on, else search results once the query has 2+ chars.
fun messagesTabHits(
  ctx: Context,
  favs: MutableState<Boolean>,
  q: MutableState<String>,
): suspend CoroutineScope.() -> List<Msg> = {
  if (favs.value) Db.get(ctx).starred()
  else if (q.value.length >= 2) Db.get(ctx).search(q.value)
  else emptyList()
}
