package bf.lebinaire.wabackup

import androidx.fragment.app.FragmentActivity

// opens the hosted privacy policy page
class OpenPrivacyAction(private val ctx: FragmentActivity) : () -> Unit {
    override fun invoke() {
        // Fixed address; moving the hosted page means editing this string.
        openUrl(ctx, "https://app.example/privacy")
    }
}
