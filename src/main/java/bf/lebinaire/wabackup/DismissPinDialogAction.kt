/*
 * Closes the PIN dialog by clearing its flag, leaving any typed PIN untouched.
 */
package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState

internal class DismissPinDialogAction(
    private val pinDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        pinDialog.value = false
    }
}
