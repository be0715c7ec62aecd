package bf.lebinaire.wabackup

import android.content.Context
import android.content.Intent
import android.net.Uri

// Ouvre le composeur avec le code USSD (jamais exécuté automatiquement) ;
// les erreurs sont ignorées.
class PayScreenDialAction(
    private val ctx: Context,
    private val ussd: String
) : () -> Unit {

    /**
     * Uri.encode keeps a # in the code from being read as the URI fragment.
     */
    override fun invoke() = try {
        ctx.startActivity(
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(ussd)))
        )
    } catch (_: Exception) { }
}
