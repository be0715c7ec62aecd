/*
 * Saves a new PIN as a hash and turns the app lock on.
 */
package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

internal class PinSaveAction(
    private val ctx: FragmentActivity,
    private val pin: MutableState<String>,
    private val lockOn: MutableState<Boolean>,
    private val pinDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only the sha256 of the prefixed PIN is stored, so checks must hash the same way.
        Prefs.put(ctx, "pin_hash", sha256("wab" + pin.value))
        Prefs.put(ctx, "lock_on", true)
        lockOn.value = true
        pinDialog.value = false
    }
}
