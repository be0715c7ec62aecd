/*
 * Covers the two ways in from the onboarding screen, creating an account or recovering one with
 * its code, and a refused sign-up; each test checks what reached Prefs.
 */
package bf.lebinaire.wabackup

import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkManager
import bf.lebinaire.wabackup.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OnboardingTest : HostTest() {
    @Test fun createAccountShowsRecoveryCodeThenLinkWizard() {
        val code = signUp()
        rule.onNodeWithText(code).assertExists()
        assertTrue(Prefs.s(app, "token").isNotEmpty())
        assertEquals("Awa" to P, Prefs.s(app, "name") to Prefs.s(app, "phone"))
        click("J'ai noté mon code, continuer")
        waitFor("Obtenir le code de liaison")
    }

    @Test fun recoverAccountReachesMainScreen() {
        stub.accounts.add(StubServer.Account(P, "Awa", "old", "AAAA-BBBB-CCCC"))
        click("J'ai déjà un compte")
        type("Code de récupération", "AAAA-BBBB-CCCC"); type("Numéro de téléphone", P)
        click("Récupérer mon compte")
        waitFor("Discussions")
        assertEquals(stub.account(P).token, Prefs.s(app, "token"))
        // After recovery the app starts SyncService and enqueues one unique work named wab_sync.
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("wab_sync").get().size)
    }

    @Test fun emptyNameIsRefused() {
        // Only the number is typed, so the name is empty and the server's 400 text is shown.
        type("Numéro de téléphone", P); click("Créer mon compte")
        waitFor("Le nom et le numéro sont obligatoires")
        assertEquals("", Prefs.s(app, "token"))
    }
}
