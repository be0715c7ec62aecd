package bf.lebinaire.wabackup

import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import bf.lebinaire.wabackup.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SyncTest : HostTest() {
    /**
     * Title and text of the notification with this id, or null while none is posted.
     */
    private fun notification(id: Int): Pair<String, String>? {
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id) ?: return null
        return n.extras.getString(Notification.EXTRA_TITLE)!! to n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    @Test fun serviceBacksUpQueuedItems() {
        signUpToMain(services = false)
        // The reaction and the edit reach the queue before m1, the message they target, so the
        // sync must still apply them to m1.
        stub.incoming(P, JSONObject("""{"kind":"reaction","target":"m1","body":"👍"}"""))
        stub.incoming(P, JSONObject("""{"kind":"edit","target":"m1","body":"Bonjour à tous"}"""))
        text("m1", "226700@s", "Issa", "Bonjour", 1700000000)
        text("g1", "g@g", "", "Salut", 1700000100, ""","group":true,"chat_name":"Famille","sender_name":"Fati"""")
        stub.incoming(P, JSONObject("""{"kind":"image","uid":"i1","chat":"226700@s","name":"Issa","ts":1700000200,"mime":"image/png"}"""), byteArrayOf(1, 2, 3))
        stub.incoming(P, JSONObject("""{"kind":"call","uid":"c1","chat":"226700@s","name":"Issa","ts":1700000300,"missed":true}"""))
        stub.incoming(P, JSONObject("""{"kind":"system","uid":"s1","chat":"wab","ts":1700000400,"body":"Liaison rétablie"}"""))
        runServices()
        waitUntil { stub.account(P).queue.isEmpty() && notification(2) != null }
        val db = Db.get(app)
        val m1 = db.messages("226700@s").first()
        assertEquals(listOf("Bonjour à tous", "Bonjour", "👍"), listOf(m1.body, m1.orig, m1.reaction))
        // Issa counts the text, the image and the missed call; the system chat wab counts none.
        assertEquals(listOf("Issa" to 3, "Famille" to 1, "wab" to 0), db.chats().map { it.title to it.unread }.sortedByDescending { it.second })
        assertEquals("Fati: Salut", db.chats().first { it.id == "g@g" }.lastText)
        val image = File(db.messages("226700@s")[1].file!!)
        assertEquals(3L, image.length())
        assertEquals("📞 Appel manqué", db.calls().single().body)
        // Four new messages, Issa's three and the group's one; the text shows the call, the latest
        // of them.
        assertEquals("4 nouveaux messages" to "Issa : 📞 Appel manqué", notification(2))
        assertEquals("WA Backup" to "Liaison rétablie", notification(3))
        // The server closes the socket normally (a restart): the service reconnects and backs up what came meanwhile.
        waitConnected()
        // Copied under the stub's lock, since its listener callbacks change this list from other
        // threads.
        synchronized(stub) { stub.account(P).sockets.toList() }.forEach { it.close(1001, "restart") }
        waitUntil { !AppState.ws.value }
        text("m2", "226700@s", "Issa", "Encore", 1700000500)
        // An emptied queue shows that the service reconnected and took m2 on its own.
        waitUntil(15_000) { stub.account(P).queue.isEmpty() }
    }

    @Test fun syncRules() = runBlocking {
        stub.accounts.add(StubServer.Account(P, "Awa", "t", "X"))
        Prefs.put(app, "token", "t"); Prefs.put(app, "hide_notif", true)
        // The same uid twice is stored once; media that the server lacks (404) is stored without a file.
        text("m1", "226700@s", "Issa", "Bonjour", 1700000000)
        text("m1", "226700@s", "Issa", "Bonjour", 1700000000)
        // has_media is set by hand with no bytes, so the media route finds nothing for this item.
        stub.incoming(P, JSONObject("""{"kind":"image","uid":"i1","chat":"226700@s","name":"Issa","has_media":true,"mime":"image/png"}"""))
        // 3 counts every item taken off the queue, the duplicate m1 included.
        assertEquals(3, Sync.run(app))
        val db = Db.get(app)
        assertEquals(listOf("Bonjour", ""), db.messages("226700@s").map { it.body })
        assertEquals(null, db.messages("226700@s")[1].file)
        // The duplicate adds no unread.
        assertEquals(2, db.totalUnread())
        assertEquals("2 nouveaux messages" to "Contenu masqué", notification(2))
        // A media download that fails otherwise leaves its item unacknowledged for a later run.
        File(app.filesDir, "media").apply { deleteRecursively(); writeText("") }
        stub.incoming(P, JSONObject("""{"kind":"image","uid":"i2","chat":"226700@s","name":"Issa"}"""), byteArrayOf(1))
        assertEquals(0, Sync.run(app))
        assertEquals(1, stub.account(P).queue.size)
    }

    @Test fun workerRunsTheSameSync() {
        stub.accounts.add(StubServer.Account(P, "Awa", "t", "X"))
        Prefs.put(app, "token", "t")
        text("m1", "226700@s", "Issa", "Bonjour", 1700000000)
        // Built directly, so doWork runs now instead of waiting for WorkManager.
        val worker = TestListenableWorkerBuilder.from(app, SyncWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertTrue(stub.account(P).queue.isEmpty())
        assertEquals("Bonjour", Db.get(app).messages("226700@s").single().body)
        // The worker also loads the profile into AppState.me.
        assertEquals("Awa", AppState.me.value!!.getString("name"))
    }
}
