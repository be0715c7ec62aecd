/*
 * Runs the app's single activity and its top-level navigation: startup applies screenshot
 * blocking, sets up notifications, sets the initial lock state and starts syncing when a token is
 * stored. Root then picks among onboarding, the recovery phrase, the lock screen and the in-app
 * pages. Lock state is shared through AppState.locked, which is set at start and on stop and
 * cleared by the lock screen. A logout is signalled through AppState.loggedOut. Navigation is one
 * string, where "chat:<id>" carries the chat id.
 */
package bf.lebinaire.wabackup

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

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
        // The app starts locked only if locking is enabled and a PIN hash is stored, so enabling
        // the lock without a PIN never locks.
        AppState.locked.value =
            Prefs.b(this, "lock_on") && Prefs.s(this, "pin_hash").isNotEmpty()
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, and request code 1 is
        // not handled in this class.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent { WabTheme { Root(this) } }
    }

    override fun onStart() {
        super.onStart()
        // This runs each time the activity becomes visible, and only when a token is stored.
        if (Prefs.s(this, "token").isNotEmpty()) {
            SyncService.start(this)
            SyncService.schedule(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // Re-verrouillage en arrière-plan
        if (Prefs.b(this, "lock_on") && Prefs.s(this, "pin_hash").isNotEmpty()) {
            AppState.locked.value = true
        }
    }
}

@Composable
fun Root(act: FragmentActivity) {
    // The initial value is read once. After that, only the callbacks below and the logout effect
    // change it.
    var logged by remember { mutableStateOf(Prefs.s(act, "token").isNotEmpty()) }
    var recovery by remember { mutableStateOf<String?>(null) }
    var screen by remember { mutableStateOf("main") } // main | link | pay | chat:<id>
    val locked by AppState.locked.collectAsState()

    // Déconnexion signalée → on efface le token et on revient à l'accueil.
    val out by AppState.loggedOut.collectAsState()
    LaunchedEffect(out) {
        if (out) {
            Prefs.put(act, "token", "")
            logged = false
            screen = "main"
            // The flag is reset so a later logout changes the key again and restarts this effect.
            AppState.loggedOut.value = false
        }
    }

    // Tant qu'on est connecté, on revérifie le compte toutes les 15 s.
    LaunchedEffect(logged) {
        // The loop ends once logged turns false, because the key change cancels this effect.
        while (logged) {
            withContext(Dispatchers.IO) { Api.refreshMe(act) }
            delay(15_000)
        }
    }

    // Bouton « précédent » : ferme la page affichée → retour à l'accueil, sans
    // quitter l'application. Uniquement quand l'accueil n'est pas déjà affiché.
    BackHandler(enabled = logged && screen != "main") { screen = "main" }

    when {
        !logged -> Onboarding(
            // Compte créé → on affiche la phrase de récupération.
            onCreated = { code -> recovery = code; logged = true; SyncService.start(act); SyncService.schedule(act) },
            onRestored = { logged = true; screen = "main"; SyncService.start(act); SyncService.schedule(act) }
        )
        // This is checked before the lock, so a freshly created account shows its phrase even when
        // the lock is on.
        recovery != null -> RecoveryScreen(
            code = recovery!!,
            onDone = { recovery = null; screen = "link" } // → page de liaison
        )
        // Unlocking only clears the shared flag, so the current screen is kept.
        locked -> LockScreen(act) { AppState.locked.value = false }
        else -> when (screen) {
            "link" -> LinkWizard(onBack = { screen = "main" }, onLinked = { screen = "pay" })
            "pay" -> PayScreen(onDone = { screen = "main" })
            else -> if (screen.startsWith("chat:")) {
                // For example, "chat:42" opens the chat with id "42".
                ChatScreen(id = screen.removePrefix("chat:"), onBack = { screen = "main" })
            } else {
                MainScreen(
                    act = act,
                    onLink = { screen = "link" },
                    onPay = { screen = "pay" },
                    onChat = { screen = "chat:$it" }
                )
            }
        }
    }
}
