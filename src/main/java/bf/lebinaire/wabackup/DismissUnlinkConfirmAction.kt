/*
 * Closes the unlink confirmation by clearing its flag, without unlinking anything.
 */
package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState

internal class DismissUnlinkConfirmAction(
    private val confirmUnlink: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmUnlink.value = false
    }
}
