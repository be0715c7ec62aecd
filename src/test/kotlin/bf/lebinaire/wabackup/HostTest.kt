package bf.lebinaire.wabackup

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import bf.lebinaire.wabackup.stub.StubServer
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host's part under Robolectric (shared/BUILD.md), as Android would do it for the app: the
 * stand-in server, the manifest's providers, and the services that the app starts.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    lateinit var stub: StubServer
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private var service: ServiceController<SyncService>? = null

    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            // One sandbox serves several tests: the app's singletons start afresh, as in a new process.
            Db::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
            AppState.me.value = null; AppState.loggedOut.value = false; AppState.locked.value = false
            AppState.pending.value = 0; AppState.ws.value = false
            stub = StubServer().start()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "bf.lebinaire.wabackup.androidx-startup")
        }
        override fun after() { service?.destroy(); stub.close() }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Creates SyncService once the app has asked for it. */
    fun runServices() {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            if (service == null) service = Robolectric.buildService(SyncService::class.java, i).create()
        }
    }

    fun waitFor(text: String, ms: Long = 10_000) = rule.waitUntil(ms) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitUntil(ms: Long = 10_000, cond: () -> Boolean) = rule.waitUntil(ms) { cond() }

    /** Waits for the socket at both ends: the stand-in holds it only after the app has seen it open. */
    fun waitConnected() = waitUntil { AppState.ws.value && synchronized(stub) { stub.account(P).sockets.isNotEmpty() } }

    /** The next activity that the app starts with this action. */
    fun started(action: String): Intent {
        var found: Intent? = null
        waitUntil { found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }; found != null }
        return found!!
    }

    /** Taps a text, scrolled into view first where it lies in a scrolling list. */
    fun click(text: String) = rule.onNodeWithText(text).run {
        try { performScrollTo() } catch (_: AssertionError) {}
        performClick()
    }

    fun type(field: String, text: String) = rule.onNodeWithText(field).performTextInput(text)

    /** Creates an account from the onboarding screen; returns the recovery code shown. */
    fun signUp(phone: String = "70 00 00 01"): String {
        type("Votre nom", "Awa"); type("Numéro de téléphone", phone)
        click("Créer mon compte")
        waitFor("J'ai noté mon code")
        return stub.account(normNumber(phone)).recovery
    }

    /** Creates an account and goes on to the main screen; SyncService is created when services is set. */
    fun signUpToMain(services: Boolean = true) {
        signUp(); click("J'ai noté mon code, continuer"); click("← Retour")
        if (services) runServices()
        waitFor("Compte non lié")
    }

    /** An incoming text message, queued on the stand-in for the account made by signUp. */
    fun text(uid: String, chat: String, name: String, body: String, ts: Long, extra: String = "") =
        stub.incoming(P, JSONObject("""{"kind":"text","uid":"$uid","chat":"$chat","from":"${chat.substringBefore('@')}",
            "name":"$name","ts":$ts,"body":"$body"$extra}"""))

    companion object { const val P = "70000001" }
}
