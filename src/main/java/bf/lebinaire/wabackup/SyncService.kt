/*
 * Keeps a foreground service holding a WebSocket to the server open while a token is stored, and
 * runs a sync before each connection and whenever the socket reports pending items. onCreate puts
 * the service in the foreground first and only then starts loop on an IO coroutine scope.
 * onDestroy cancels the socket and the scope and clears the connection flag. Each pass of the loop
 * waits on a CompletableDeferred that onClosed or onFailure completes, then waits out a backoff
 * delay before reconnecting. A periodic WorkManager job acts as a fallback.
 */
package bf.lebinaire.wabackup

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** Service de premier plan permanent (notification fixe persistante) :
 *  maintient la connexion WebSocket et déclenche la synchronisation. */
class SyncService : Service() {

    companion object {
        /**
         * Any exception from starting the service is swallowed, so the caller gets no signal that
         * it failed.
         */
        fun start(c: Context) { try { ContextCompat.startForegroundService(c, Intent(c, SyncService::class.java)) } catch (_: Exception) {} }

        /** Filet de sécurité : synchronisations planifiées (toutes les 15 min min.) via WorkManager. */
        fun schedule(c: Context) {
            val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an already enqueued "wab_sync" job untouched, so calling schedule
            // repeatedly does not restart its period.
            WorkManager.getInstance(c).enqueueUniquePeriodicWork("wab_sync", ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }

    /**
     * SupervisorJob stops one failing child, such as a sync launched from onMessage, from
     * cancelling the loop or its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private var ws: WebSocket? = null

    override fun onCreate() {
        super.onCreate()
        Notify.init(this)
        try {
            // If the foreground start throws, the service stops itself and the loop is never
            // launched.
            ServiceCompat.startForeground(this, 1, Notify.service(this),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (_: Exception) { stopSelf(); return }
        job = scope.launch { loop() }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * starts a new loop.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancelling the scope makes the pending closed.await throw, which ends the loop.
        ws?.cancel(); scope.cancel(); AppState.ws.value = false
        super.onDestroy()
    }

    private suspend fun loop() {
        var retry = 0
        while (scope.isActive) {
            // The token is read again on every pass, so a login or logout takes effect on the next
            // pass. With no token, the loop polls every 10 seconds.
            val token = Prefs.s(this, "token")
            if (token.isNotEmpty()) {
                Api.refreshMe(this)
                Sync.run(applicationContext)
                val closed = CompletableDeferred<Unit>()
                val req = Request.Builder()
                    .url(Api.BASE.replaceFirst("https", "wss") + "/ws")
                    .header("Authorization", "Bearer " + token).build()
                ws = Api.http.newWebSocket(req, object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // Resetting retry here makes the backoff start again from 3 seconds after
                        // any successful open.
                        AppState.ws.value = true; retry = 0
                    }
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Text that is not JSON is ignored.
                        val m = try { JSONObject(text) } catch (_: Exception) { return }
                        when (m.optString("t")) {
                            "hello", "new" -> {
                                // A missing "pending" field counts as 0, and then no sync is
                                // launched.
                                AppState.pending.value = m.optInt("pending", 0)
                                if (AppState.pending.value > 0) {
                                    scope.launch { Sync.run(applicationContext) }
                                }
                            }
                            "state" -> scope.launch { Api.refreshMe(applicationContext) }
                        }
                    }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(1000, null) // répondre à la fermeture pour que onClosed arrive
                    }
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        // CompletableDeferred completes only once, so whichever of onClosed or
                        // onFailure fires first releases the await.
                        AppState.ws.value = false; closed.complete(Unit)
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        AppState.ws.value = false; closed.complete(Unit)
                    }
                })
                closed.await() // bloque jusqu'à la fermeture
                // Reconnexion avec backoff exponentiel (3s → 60s).
                val delayMs = minOf(60_000L, 3000L * (1 shl minOf(retry++, 4)))
                delay(delayMs)
            } else delay(10_000)
        }
    }
}
