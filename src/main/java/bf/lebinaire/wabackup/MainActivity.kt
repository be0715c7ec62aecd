package bf.lebinaire.wabackup

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Anti-capture d'écran si activé dans les Réglages (défaut : ON).
        if (Prefs.b(this, "secure", true)) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        Notify.init(this)
        // Locking needs both the toggle and a stored PIN hash, so the lock never engages without a
        // PIN.
        AppState.locked.value =
            Prefs.b(this, "lock_on") && Prefs.s(this, "pin_hash").isNotEmpty()
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // This runtime permission exists only from API 33.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent { WabTheme { Root(this) } }
    }

    override fun onStart() {
        super.onStart()
        // Sync starts on every return to the foreground, but only once a token is stored.
        if (Prefs.s(this, "token").isNotEmpty()) {
            SyncService.start(this)
            SyncService.schedule(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // Re-verrouillage en arrière-plan
        if (Prefs.b(this, "lock_on") && Prefs.s(this, "pin_hash").isNotEmpty()) {
            // Uses the same condition as onCreate, so leaving the foreground re-locks the app.
            AppState.locked.value = true
        }
    }
}
