/*
 * Closes the unlink confirmation, then unlinks the device in the background on the IO dispatcher.
 */
package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UnlinkConfirmAction(
    private val scope: CoroutineScope,
    private val confirmUnlink: MutableState<Boolean>,
    private val ctx: FragmentActivity
) : () -> Unit {
    override fun invoke() {
        // Cleared before launching, so the dialog closes even if unlinking is slow or fails.
        confirmUnlink.value = false
        scope.launch {
            withContext(Dispatchers.IO) {
                unlinkDevice(ctx)
            }
        }
    }
}
