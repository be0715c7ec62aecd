package bf.lebinaire.wabackup

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/** Magasin local des messages et des conversations, dédupliqué par uid. */
class Db private constructor(c: Context) : SQLiteOpenHelper(c.applicationContext, "wab.db", null, 1) {
    companion object {
        @Volatile private var inst: Db? = null
        /**
         * Double-checked locking gives one helper per process. Only the application context of the
         * first caller is kept.
         */
        fun get(c: Context): Db = inst ?: synchronized(this) { inst ?: Db(c).also { inst = it } }
    }

    override fun onCreate(d: SQLiteDatabase) {
        d.execSQL("""CREATE TABLE msg(id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT UNIQUE, chat TEXT,
            grp INTEGER, sender TEXT, sender_name TEXT, me INTEGER, ts INTEGER, kind TEXT, body TEXT,
            file TEXT, mime TEXT, fname TEXT, secs INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, edited INTEGER DEFAULT 0,
            star INTEGER DEFAULT 0, vonce INTEGER DEFAULT 0, quoted TEXT, reaction TEXT, orig TEXT)""")
        // This index serves the per-chat, time-ordered query in messages().
        d.execSQL("CREATE INDEX msg_chat ON msg(chat, ts)")
        d.execSQL("""CREATE TABLE chat(id TEXT PRIMARY KEY, title TEXT, grp INTEGER,
            last_ts INTEGER, last_text TEXT, unread INTEGER DEFAULT 0)""")
        // Réactions/modifs/suppressions reçues avant leur cible.
        d.execSQL("CREATE TABLE late(target TEXT, op TEXT, val TEXT)")
    }
    override fun onUpgrade(d: SQLiteDatabase, o: Int, n: Int) {}

    private fun toMsg(c: Cursor) = Msg(
        c.getLong(c.getColumnIndexOrThrow("id")),
        c.getString(c.getColumnIndexOrThrow("uid")) ?: "",
        c.getString(c.getColumnIndexOrThrow("chat")) ?: "",
        c.getInt(c.getColumnIndexOrThrow("grp")) == 1,
        c.getString(c.getColumnIndexOrThrow("sender")) ?: "",
        c.getString(c.getColumnIndexOrThrow("sender_name")) ?: "",
        c.getInt(c.getColumnIndexOrThrow("me")) == 1,
        c.getLong(c.getColumnIndexOrThrow("ts")),
        c.getString(c.getColumnIndexOrThrow("kind")) ?: "text",
        c.getString(c.getColumnIndexOrThrow("body")) ?: "",
        c.getString(c.getColumnIndexOrThrow("file")),
        c.getString(c.getColumnIndexOrThrow("mime")),
        c.getString(c.getColumnIndexOrThrow("fname")),
        c.getInt(c.getColumnIndexOrThrow("secs")),
        c.getInt(c.getColumnIndexOrThrow("deleted")) == 1,
        c.getInt(c.getColumnIndexOrThrow("edited")) == 1,
        c.getInt(c.getColumnIndexOrThrow("star")) == 1,
        c.getInt(c.getColumnIndexOrThrow("vonce")) == 1,
        c.getString(c.getColumnIndexOrThrow("quoted")),
        c.getString(c.getColumnIndexOrThrow("reaction")),
        c.getString(c.getColumnIndexOrThrow("orig")))

    /**
     * Insère un message (idempotent sur uid) ; met à jour la conversation (aperçu,
     * titre, non lus). titleHint : nom du chat (groupe ou humain).
     * @return true si le message a été ajouté (nouveau), false s'il existait déjà
     */
    fun addMsg(v: ContentValues, titleHint: String?, preview: String, incoming: Boolean): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val id = db.insertWithOnConflict("msg", null, v, SQLiteDatabase.CONFLICT_IGNORE)
            // With CONFLICT_IGNORE a duplicate uid returns -1. Returning here leaves the preview,
            // title and unread count unchanged, so a message seen twice is counted once.
            if (id < 0) {                              // doublon ignoré : on ne touche pas au compteur
                db.setTransactionSuccessful(); return false
            }

            val chatId = v.getAsString("chat")
            val isGroup = v.getAsInteger("grp") == 1
            val ts = v.getAsLong("ts")

            // Métadonnées de la conversation.
            var exTitle: String? = null; var exTs = 0L; var known = false
            db.rawQuery("SELECT title,last_ts FROM chat WHERE id=?", arrayOf(chatId)).use {
                if (it.moveToFirst()) { known = true; exTitle = it.getString(0); exTs = it.getLong(1) }
            }
            // PV sortant : on garde le titre existant.
            val title = if (isGroup || incoming) (titleHint?.ifBlank { null } ?: exTitle ?: chatId)
                        else (exTitle ?: chatId)

            if (known) {
                val cv = ContentValues()
                cv.put("title", title)
                // The preview only moves forward in time. An older message stored later keeps the
                // current last_ts and last_text, and an equal ts replaces them.
                if (ts!! >= exTs) { cv.put("last_ts", ts); cv.put("last_text", preview) }
                db.update("chat", cv, "id=?", arrayOf(chatId))
                if (incoming) db.execSQL("UPDATE chat SET unread=unread+1 WHERE id=?", arrayOf(chatId))
            } else {
                val cv = ContentValues()
                cv.put("id", chatId); cv.put("title", title); cv.put("grp", if (isGroup) 1 else 0)
                cv.put("last_ts", ts); cv.put("last_text", preview)
                cv.put("unread", if (incoming) 1 else 0)
                db.insert("chat", null, cv)
            }

            // Applique les réactions/modifs/suppressions qui attendaient ce message.
            val pend = ArrayList<Triple<String, String, String>>()
            val uid = v.getAsString("uid")
            db.rawQuery("SELECT op,val FROM late WHERE target=?", arrayOf(uid)).use { p ->
                while (p.moveToNext()) pend.add(Triple(uid, p.getString(0), p.getString(1) ?: ""))
            }
            // The queued rows are removed before replay, and event() only queues when the target
            // is missing, so each pending op runs once.
            db.delete("late", "target=?", arrayOf(uid))
            db.setTransactionSuccessful()
            // Replays run after the transaction is marked successful but before it ends, so they
            // share it. The target row now exists, so each op is applied instead of being queued
            // again.
            for ((tgt, op, value) in pend) event(op, tgt, value)
            return true
        } finally { db.endTransaction() }
    }

    /** Applique une réaction, une modification ou une suppression ;
     *  mémorise si la cible n'est pas encore là. */
    fun event(op: String, target: String, v: String) {
        // A blank target is dropped and never stored in late.
        if (target.isBlank()) return
        val db = writableDatabase
        val found = db.rawQuery("SELECT body FROM msg WHERE uid=?", arrayOf(target)).use { it.moveToFirst() }
        if (!found) {
            db.insert("late", null, ContentValues().apply {
                put("target", target); put("op", op); put("val", v)
            })
            return
        }
        // An unknown op on an existing target changes nothing and is not queued.
        when (op) {
            "revoke" -> db.execSQL("UPDATE msg SET deleted=1 WHERE uid=?", arrayOf(target))
            "react" -> db.execSQL("UPDATE msg SET reaction=? WHERE uid=?", arrayOf(v, target))
            "edit" -> db.execSQL(
                "UPDATE msg SET orig=COALESCE(orig, body), body=?, edited=1 WHERE uid=?",
                arrayOf(v, target))
        }
    }

    fun chats(): List<Chat> {
        val out = ArrayList<Chat>()
        readableDatabase.rawQuery(
            "SELECT id,title,grp,last_ts,last_text,unread FROM chat ORDER BY last_ts DESC", null
        ).use { c ->
            while (c.moveToNext()) out.add(Chat(c.getString(0), c.getString(1) ?: c.getString(0),
                c.getInt(2) == 1, c.getLong(3), c.getString(4) ?: "", c.getInt(5)))
        }
        return out
    }

    /** Nom affichable d'une conversation. */
    fun chatTitle(id: String): String {
        readableDatabase.rawQuery("SELECT title FROM chat WHERE id=?", arrayOf(id)).use {
            if (it.moveToFirst()) return it.getString(0) ?: id
        }
        return id
    }

    fun messages(chat: String): List<Msg> {
        val out = ArrayList<Msg>()
        // id breaks timestamp ties in insertion order.
        readableDatabase.rawQuery("SELECT * FROM msg WHERE chat=? ORDER BY ts, id", arrayOf(chat)).use { c ->
            while (c.moveToNext()) out.add(toMsg(c))
        }
        return out
    }

    /** Recherche (texte + nom + id + fichier), tous chats, antichrono. */
    fun search(q: String): List<Msg> {
        val out = ArrayList<Msg>()
        // Removing % and _ stops user text acting as a wildcard, so "50%" searches for "50". An
        // empty query becomes "%%" and returns the newest 200 non-system rows with a non-null
        // field.
        val like = "%" + q.replace("%", "").replace("_", "") + "%"
        readableDatabase.rawQuery(
            "SELECT * FROM msg WHERE (body LIKE ? OR sender_name LIKE ? OR sender LIKE ? OR fname LIKE ?) AND kind NOT IN ('system') ORDER BY ts DESC LIMIT 200",
            arrayOf(like, like, like, like)
        ).use { c -> while (c.moveToNext()) out.add(toMsg(c)) }
        return out
    }

    fun starred(): List<Msg> {
        val out = ArrayList<Msg>()
        readableDatabase.rawQuery("SELECT * FROM msg WHERE star=1 ORDER BY ts DESC", null).use { c ->
            while (c.moveToNext()) out.add(toMsg(c))
        }
        return out
    }

    /** Journal d'appels (300 derniers). */
    fun calls(): List<Msg> {
        val out = ArrayList<Msg>()
        readableDatabase.rawQuery("SELECT * FROM msg WHERE kind='call' ORDER BY ts DESC LIMIT 300", null).use { c ->
            while (c.moveToNext()) out.add(toMsg(c))
        }
        return out
    }

    fun setStar(id: Long, on: Boolean) {
        // This uses the row id, not the uid.
        writableDatabase.execSQL("UPDATE msg SET star=? WHERE id=?", arrayOf(if (on) 1L else 0L, id))
    }

    fun markRead(chat: String) {
        writableDatabase.execSQL("UPDATE chat SET unread=0 WHERE id=?", arrayOf(chat))
    }

    fun totalUnread(): Int {
        // COALESCE returns 0 instead of NULL when the chat table is empty.
        readableDatabase.rawQuery("SELECT COALESCE(SUM(unread),0) FROM chat", null).use {
            if (it.moveToFirst()) return it.getInt(0)
        }
        return 0
    }

    fun countMessages(): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM msg", null).use {
            if (it.moveToFirst()) return it.getInt(0)
        }
        return 0
    }

    /** Remise à zéro : efface la base locale et les médias. */
    fun wipe(c: Context) {
        writableDatabase.execSQL("DELETE FROM msg")
        writableDatabase.execSQL("DELETE FROM chat")
        writableDatabase.execSQL("DELETE FROM late")
        File(c.filesDir, "media").deleteRecursively()
    }
}

/** Une ligne de la table msg, dans l'ordre des colonnes lues par toMsg. */
data class Msg(
    val id: Long, val uid: String, val chat: String, val grp: Boolean, val sender: String,
    val senderName: String, val me: Boolean, val ts: Long, val kind: String, val body: String,
    val file: String?, val mime: String?, val fname: String?, val secs: Int, val deleted: Boolean,
    val edited: Boolean, val star: Boolean, val vonce: Boolean, val quoted: String?,
    val reaction: String?, val orig: String?
)

/** Une conversation : aperçu du dernier message et nombre de non lus. */
data class Chat(val id: String, val title: String, val grp: Boolean, val lastTs: Long, val lastText: String, val unread: Int)
