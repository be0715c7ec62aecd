package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState

// tapping “delete everything” opens an explicit confirm dialog
class ShowDeleteConfirm(private val confirmDelete: MutableState<Boolean>) : () -> Unit {
    /**
     * Only raises the dialog flag; no data is deleted by this call.
     */
    override fun invoke() {
        setConfirmDelete(confirmDelete, true)
    }
}
