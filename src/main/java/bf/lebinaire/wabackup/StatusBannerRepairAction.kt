/*
 * Posts a link repair request on the IO dispatcher, then calls Api.refreshMe once it returns.
 */
package bf.lebinaire.wabackup

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StatusBannerRepairAction(
    private val ctx: Context
) {
    suspend fun invoke() {
        // The response is discarded.
        withContext(Dispatchers.IO) { Api.call(ctx, "POST", "/api/link/repair") }
        withContext(Dispatchers.IO) { Api.refreshMe(ctx) }
    }
}
