package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

class LockSwitchListener(
    private val ctx: FragmentActivity,
    private val pinDialog: MutableState<Boolean>,
    private val lockOn: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Enabling changes neither lockOn nor the stored prefs; only the PIN dialog flag is
        // raised.
        if (enabled) {
            // turning the lock on opens the PIN setup dialog
            setPinDialog(pinDialog, true)
        } else {
            // turning it off clears the lock flag and the stored PIN hash
            setLockOn(lockOn, false)
            Prefs.put(ctx, "lock_on", false)
            Prefs.put(ctx, "pin_hash", "")
        }
    }
}
