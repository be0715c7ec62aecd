/*
 * Toggle handler for the "bio" switch: updates the Compose state first, then persists the same
 * value under "bio".
 */
package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

class BioSwitchListener(
    private val ctx: FragmentActivity,
    private val bio: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        setBio(bio, enabled)
        Prefs.put(ctx, "bio", enabled)
    }
}
