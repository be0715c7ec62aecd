package bf.lebinaire.wabackup

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// exports the chats off the main thread, then shares the resulting file
class ExportAction(
    private val scope: CoroutineScope,
    private val ctx: FragmentActivity
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val file = withContext(Dispatchers.IO) { exportChats(ctx, null) }
            // Reached only once the IO export returns; if exportChats throws, nothing is shared.
            shareFile(ctx, file)
        }
    }
}
