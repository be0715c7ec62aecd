/*
 * Builds and posts the app's notifications on two channels: a minimal-importance one for the
 * ongoing service notice and a default-importance one for message alerts. On API 26 and later,
 * init must have created the channels before service or alert posts anything, since the builders
 * only name the channel ids. newMessages goes through alert with the fixed id 2, so a newer count
 * replaces the earlier notification instead of adding one.
 */
package bf.lebinaire.wabackup

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Notifications : service permanent, nouveaux messages, alertes ("hide_notif" masque le texte). */
object Notify {
    private const val SERVICE = "service"
    private const val MESSAGES = "messages"

    fun init(c: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(SERVICE, "Sauvegarde", NotificationManager.IMPORTANCE_MIN))
        nm.createNotificationChannel(NotificationChannel(MESSAGES, "Messages", NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun service(c: Context): Notification = NotificationCompat.Builder(c, SERVICE)
        .setSmallIcon(R.drawable.ic_stat).setContentTitle(c.getString(R.string.app_name))
        .setContentText("Sauvegarde active").setOngoing(true).build()

    fun newMessages(c: Context, count: Int, preview: String) =
        alert(c, 2, if (count == 1) "1 nouveau message" else "$count nouveaux messages", preview)

    fun alert(c: Context, id: Int, title: String, body: String) {
        // Every alert uses request code 0 and the same plain intent, so all alerts share one
        // PendingIntent that opens MainActivity.
        val open = PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(c, MESSAGES).setSmallIcon(R.drawable.ic_stat).setContentTitle(title)
            .setContentText(if (Prefs.b(c, "hide_notif")) "Contenu masqué" else body)
            .setContentIntent(open).setAutoCancel(true).build()
        // A SecurityException from posting is swallowed, so the caller never learns whether the
        // alert was shown.
        try { NotificationManagerCompat.from(c).notify(id, n) } catch (_: SecurityException) {}
    }
}
