package bf.lebinaire.wabackup

import androidx.compose.runtime.MutableState

// tapping “unlink” opens an explicit confirm dialog
class ShowUnlinkConfirm(private val confirmUnlink: MutableState<Boolean>) : () -> Unit {
    /**
     * Only raises the dialog flag; nothing is unlinked by this call.
     */
    override fun invoke() {
        setConfirmUnlink(confirmUnlink, true)
    }
}
