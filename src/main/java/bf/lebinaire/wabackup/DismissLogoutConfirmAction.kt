package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState

/**
 * Closes the logout confirmation without revoking or clearing anything.
 */
internal class DismissLogoutConfirmAction(
    private val confirmDelete: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = false
    }
}
