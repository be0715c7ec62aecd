/*
 * Checks that a fresh start shows onboarding and that Api reports failures: a refused register, a
 * rejected token that sets loggedOut, and a server that cannot be reached.
 */
package bf.lebinaire.wabackup

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppTest : HostTest() {
    @Test fun startShowsOnboarding() {
        waitFor("Créer mon compte")
    }

    @Test fun apiErrorPaths() {
        val refused = Api.call(app, "POST", "/api/register", JSONObject().put("phone", "1"), false)
        assertFalse(refused.ok); assertEquals("Le nom et le numéro sont obligatoires", refused.err)
        Prefs.put(app, "token", "stale")
        Api.refreshMe(app)
        assertTrue(AppState.loggedOut.value)
        // Port 1 is expected to have no listener, so the call fails before any reply.
        System.setProperty("wab.base", "http://localhost:1")
        val down = Api.call(app, "GET", "/api/me")
        assertFalse(down.ok); assertTrue(down.err.isNotEmpty())
    }
}
