package bf.lebinaire.wabackup

import androidx.fragment.app.FragmentActivity

// opens the hosted guide page
class OpenGuideAction(private val ctx: FragmentActivity) : () -> Unit {
    override fun invoke() {
        // Opens a fixed address; nothing here checks that the page exists.
        openUrl(ctx, "https://app.example/guide")
    }
}
