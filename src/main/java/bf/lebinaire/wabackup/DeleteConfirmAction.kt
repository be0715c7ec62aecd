package bf.lebinaire.wabackup

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Confirms deleting everything: closes the dialog, asks the server to delete the account, then
 * wipes local state.
 */
internal class DeleteConfirmAction(
    private val scope: CoroutineScope,
    private val confirmDelete: MutableState<Boolean>,
    private val ctx: FragmentActivity
) : () -> Unit {
    override fun invoke() {
        // The dialog closes at once, even if the deletion later fails.
        confirmDelete.value = false
        scope.launch {
            val res = withContext(Dispatchers.IO) { deleteAccountRequest(ctx) }
            // Local data is only wiped once the server accepted the request
            if (!res.ok) return@launch
            withContext(Dispatchers.IO) { wipeDatabase(ctx) }
            ctx.stopService(Intent(ctx, SyncService::class.java))
            Prefs.clear(ctx)
            // Setting loggedOut last means observers see it only after data, service and prefs are
            // cleared.
            AppState.me.value = null
            AppState.loggedOut.value = true
        }
    }
}
