/*
 * Shared helpers for the screens: the Material theme, digit-only phone numbers, a hex SHA-256,
 * setters for Compose boolean state, and actions that leave the app. exportChats writes a text
 * file into the cache, and shareFile offers that file to other apps through a FileProvider URI and
 * a chooser.
 */
package bf.lebinaire.wabackup

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun WabTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(primary = Color(0xFF075E54), secondary = Color(0xFF25D366)),
    content = content
)

/** Numéro réduit à ses chiffres : "+226 70 00-00-00" donne "22670000000". */
fun normNumber(s: String): String = s.filter { it.isDigit() }

/**
 * The string is encoded as UTF-8, Kotlin's default, and each digest byte goes through HexByte,
 * joined with no separator.
 */
fun sha256(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("", transform = HexByte)

fun openUrl(ctx: Context, url: String) {
    // Any failure to start the activity, such as no app for the URL, is swallowed and nothing
    // happens.
    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
}

fun setBio(bio: MutableState<Boolean>, v: Boolean) { bio.value = v }
fun setHide(hide: MutableState<Boolean>, v: Boolean) { hide.value = v }
fun setSecure(secure: MutableState<Boolean>, v: Boolean) { secure.value = v }
fun setPinDialog(pinDialog: MutableState<Boolean>, v: Boolean) { pinDialog.value = v }
fun setLockOn(lockOn: MutableState<Boolean>, v: Boolean) { lockOn.value = v }
fun setConfirmDelete(confirmDelete: MutableState<Boolean>, v: Boolean) { confirmDelete.value = v }
fun setConfirmUnlink(confirmUnlink: MutableState<Boolean>, v: Boolean) { confirmUnlink.value = v }

/** Délie le compte de messagerie sur le serveur, puis recharge le profil. */
fun unlinkDevice(ctx: Context) {
    Api.call(ctx, "POST", "/api/link/logout")
    // Runs whatever the logout call returned, so the link state shown afterwards is what the
    // server then reports.
    Api.refreshMe(ctx)
}

/** Écrit les discussions (toutes si chat est null) en texte, dans le cache partagé par FileProvider. */
fun exportChats(ctx: Context, chat: String?): File {
    val db = Db.get(ctx)
    val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE)
    // The name is fixed, so each export overwrites the previous file.
    val f = File(ctx.cacheDir, "exports/wa-backup.txt")
    f.parentFile?.mkdirs()
    f.bufferedWriter().use { w ->
        for (c in db.chats().filter { chat == null || it.id == chat }) {
            w.write("=== ${c.title} ===\n")
            for (m in db.messages(c.id))
                w.write("[${fmt.format(Date(m.ts))}] ${if (m.me) "Moi" else m.senderName} : ${m.body}\n")
            w.write("\n")
        }
    }
    return f
}

fun shareFile(ctx: Context, file: File) {
    // The authority must match a FileProvider declared in the manifest with a path covering the
    // cache exports, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    ctx.startActivity(Intent.createChooser(send, "Partager la sauvegarde"))
}
