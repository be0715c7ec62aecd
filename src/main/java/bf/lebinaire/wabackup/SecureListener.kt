/*
 * Toggle handler that mirrors the switch value into the secure state and stores it under "secure".
 */
package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

class SecureListener(
    private val ctx: FragmentActivity,
    private val secure: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        setSecure(secure, enabled)
        Prefs.put(ctx, "secure", enabled)
    }
}
