package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState

/**
 * Closes the delete confirmation without deleting or clearing anything.
 */
internal class DismissDeleteConfirmAction(
    private val confirmDelete: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = false
    }
}
