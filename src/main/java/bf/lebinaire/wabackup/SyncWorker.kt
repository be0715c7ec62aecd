/*
 * Serves as the periodic WorkManager fallback: it sets up notifications, refreshes state on the IO
 * dispatcher, runs a sync, and returns success whenever these calls finish without throwing.
 */
package bf.lebinaire.wabackup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tâche planifiée de secours : rafraîchit l'état et lance une synchronisation. */
class SyncWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    override suspend fun doWork(): Result {
        Notify.init(applicationContext)
        withContext(Dispatchers.IO) { Api.refreshMe(applicationContext) }
        Sync.run(applicationContext)
        return Result.success()
    }
}
