/*
 * Unlink handler that launches a coroutine in the given scope and calls unlinkDevice on the IO
 * dispatcher.
 */
package bf.lebinaire.wabackup

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UnlinkAction(
    private val scope: CoroutineScope,
    private val ctx: FragmentActivity
) : () -> Unit {
    override fun invoke() {
        // The click returns immediately, and nothing here reports the outcome back to the UI.
        scope.launch {
            // runs on the IO dispatcher, off the main thread
            withContext(Dispatchers.IO) { unlinkDevice(ctx) }
        }
    }
}
