/*
 * Drains the server's queue of pending items in pages of up to 60. Each item becomes a stored
 * message or an event on Db, and any media is downloaded into the app's files directory. Only the
 * ids whose processing returned true are posted to /api/ack. The counters newIncoming and
 * lastPreview are shared between run and process: they are reset at the start of each run and read
 * after the loop to raise a single notification. A Mutex taken with tryLock makes a concurrent
 * call return 0 at once.
 */
package bf.lebinaire.wabackup

import android.content.ContentValues
import android.content.Context

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

import org.json.JSONArray
import org.json.JSONObject

// Pulls pending items and acknowledges only those that were processed.
object Sync {
    private val mutex = Mutex()

    suspend fun run(c: Context): Int = withContext(Dispatchers.IO) {
        // The token check comes first so that an empty token never takes the lock. Both early
        // returns sit outside the try, so a failed tryLock never reaches the unlock in finally.
        if (Prefs.s(c, "token").isEmpty() || !mutex.tryLock()) return@withContext 0
        var total = 0
        newIncoming = 0
        try {
            val db = Db.get(c)
            while (true) {
                // The query is the same on every pass. The loop ends when a page is empty or
                // unreadable, when nothing on it succeeded, when the ack fails, or when the ack
                // reports left as 0.
                val r = Api.call(c, "GET", "/api/pending?after=0&limit=60")
                if (!r.ok) break
                val items = r.j.optJSONArray("items") ?: break
                if (items.length() == 0) { AppState.pending.value = 0; break }
                val acked = JSONArray()
                for (i in 0 until items.length()) {
                    val it = items.getJSONObject(i)
                    // An exception in process counts as a failure, so that item stays
                    // unacknowledged while the rest of the page is still handled.
                    if (try { process(c, db, it) } catch (_: Exception) { false }) acked.put(it.getLong("id"))
                }
                // A page whose items all failed is not acknowledged, and the loop stops instead of
                // requesting it again.
                if (acked.length() == 0) break
                val ack = Api.call(c, "POST", "/api/ack", JSONObject().put("ids", acked))
                if (!ack.ok) break
                total += acked.length()
                AppState.pending.value = ack.j.optInt("left", 0)
                AppState.bump()
                if (ack.j.optInt("left", 0) == 0) break
            }
            if (newIncoming > 0) Notify.newMessages(c, newIncoming, lastPreview)
        } finally { mutex.unlock() }
        total
    }

    private var newIncoming = 0
    private var lastPreview = ""

    /**
     * Prefers the file name's extension when it is 1 to 5 characters, lowercased (report.PDF gives
     * pdf). Otherwise it maps known MIME substrings, then falls back to the subtype cut at ';' and
     * to 5 characters: 'application/x-zip; x=1' gives x-zip, and an empty mime gives bin.
     */
    private fun ext(mime: String?, fname: String?): String {
        fname?.substringAfterLast('.', "")?.takeIf { it.length in 1..5 }?.let { return it.lowercase() }
        return when {
            mime == null -> "bin"
            mime.contains("jpeg") -> "jpg"; mime.contains("png") -> "png"
            mime.contains("webp") -> "webp"; mime.contains("mp4") -> "mp4"
            mime.contains("ogg") -> "ogg"; mime.contains("mpeg") -> "mp3"
            mime.contains("pdf") -> "pdf"
            else -> mime.substringAfter('/', "bin").substringBefore(';').take(5)
        }
    }

    /**
     * Builds the one-line text for the chat list and the notification; image and video use a
     * default caption when body is blank.
     */
    private fun preview(kind: String, body: String, fname: String?): String = when (kind) {
        "image" -> "📷 " + body.ifBlank { "Photo" }
        "video" -> "🎥 " + body.ifBlank { "Vidéo" }
        "voice" -> "🎤 Message vocal"
        "audio" -> "🎵 Audio"
        "document" -> "📄 " + (fname ?: "Document")
        "sticker" -> "Sticker"
        "gif" -> "GIF"
        else -> body
    }

    /**
     * Returns true when the item may be acknowledged. Reactions, edits and revocations become
     * events, and errors are dropped. Every other kind becomes a message row. It returns false
     * only when a media download answers with something other than 200 or 404; exceptions
     * propagate to run.
     */
    private fun process(c: Context, db: Db, item: JSONObject): Boolean {
        val m = item.getJSONObject("meta")
        val id = item.getLong("id")
        when (m.optString("kind", "other")) {
            "reaction" -> { db.event("react", m.optString("target"), m.optString("body")); return true }
            "edit" -> { db.event("edit", m.optString("target"), m.optString("body")); return true }
            "revoked" -> { db.event("revoke", m.optString("target"), ""); return true }
            "error" -> return true
        }
        val kind = m.optString("kind", "other")
        // Without a uid the server id gives the key, so id 42 gives srv42, which also names the
        // media file.
        val uid = m.optString("uid", "srv$id")
        var body = m.optString("body")
        val video = m.optBoolean("video")

        when (kind) {
            "call" -> body = (if (video) "📹 " else "📞 ") +
                (if (m.optBoolean("blocked")) "Appel bloqué" else if (m.optBoolean("missed")) "Appel manqué" else "Appel") +
                (m.optString("reason").takeIf { it.isNotBlank() }?.let { " — $it" } ?: "")
            "poll" -> body = "📊 " + body + (m.optJSONArray("options")?.let { a ->
                (0 until a.length()).joinToString("") { "\n• " + a.getString(it) }
            } ?: "")
            "contact" -> body = "👤 $body"
            "location" -> body = "📍 " + body + " (${m.optDouble("lat")}, ${m.optDouble("lng")})"
        }

        var file: String? = null
        if (m.optBoolean("has_media")) {
            // Characters other than letters, digits, '_' and '-' become '_', so uid a/b:c with
            // image/png and no fname yields media/a_b_c.png.
            val fname = "media/" + uid.replace(Regex("[^A-Za-z0-9_-]"), "_") + "." +
                ext(m.optString("mime"), m.optString("fname"))
            val f = File(c.filesDir, fname)
            // An existing non-empty file counts as already downloaded, so a retried item skips the
            // request.
            val code = if (f.exists() && f.length() > 0) 200 else Api.download(c, "/api/media/$id", f)
            when (code) {
                200 -> file = f.absolutePath
                404 -> { /* media not found: store the message without a file */ }
                else -> return false // any other failure: item is not acknowledged
            }
        } else if (m.has("media_skipped") && body.isBlank()) {
            body = when (m.optString("media_skipped")) {
                "off" -> "[média non sauvegardé (désactivé)]"
                "size" -> "[média trop volumineux, non sauvegardé]"
                "quota" -> "[média non sauvegardé : espace d'attente plein]"
                else -> "[média indisponible]"
            }
        }

        val me = m.optBoolean("fromMe")
        val grp = m.optBoolean("group")
        val chat = m.optString("chat", "?")
        val sender = m.optString("from")
        val senderName = (if (grp) m.optString("sender_name") else m.optString("name")).ifBlank { sender }
        val row = ContentValues().apply {
            put("uid", uid); put("chat", chat); put("grp", if (grp) 1 else 0)
            put("sender", sender); put("sender_name", senderName); put("me", if (me) 1 else 0)
            // ts arrives in seconds and is stored in milliseconds; when it is absent, the current
            // time is used.
            put("ts", m.optLong("ts", System.currentTimeMillis()/1000)*1000)
            put("kind", kind); put("body", body); put("file", file)
            put("mime", m.optString("mime").ifBlank { null })
            put("fname", m.optString("fname").ifBlank { null })
            put("secs", m.optInt("secs", 0))
            put("vonce", if (m.optBoolean("view_once")) 1 else 0)
            put("quoted", m.optJSONObject("quoted")?.optString("body"))
        }
        val title = when {
            grp -> m.optString("chat_name")
            chat == "status" -> "Statuts"
            kind == "system" -> "WA Backup"
            else -> m.optString("name")
        }
        val incoming = !me && kind != "system"
        val pv = preview(kind, body, m.optString("fname"))
        // Incoming group previews are prefixed with the sender name, giving for example "<sender>:
        // 📷 Photo".
        val added = db.addMsg(row, title, if (grp && !me) (senderName.let { if (it.isNotBlank()) "$it: " else "" } + pv) else pv, incoming)
        // Only rows that addMsg reports as added count toward the end-of-run notification.
        if (added && incoming) {
            newIncoming++
            lastPreview = (if (senderName.isNotBlank()) "$senderName : " else "") +
                preview(kind, body, m.optString("fname"))
        }
        // System messages raise their own alert, separate from the incoming counter.
        if (added && kind == "system") Notify.alert(c, 3, "WA Backup", body)
        return true
    }
}
