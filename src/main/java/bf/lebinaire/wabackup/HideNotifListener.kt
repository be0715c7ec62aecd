/*
 * Toggle handler that mirrors the switch value into the hide state and stores it under
 * "hide_notif".
 */
package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

class HideNotifListener(
    private val ctx: FragmentActivity,
    private val hide: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        setHide(hide, enabled)
        Prefs.put(ctx, "hide_notif", enabled)
    }
}
