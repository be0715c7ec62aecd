package bf.lebinaire.wabackup

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertEquals
import org.junit.Test

class LinkTest : HostTest() {
    @Test fun linkAccount() {
        signUp(); click("J'ai noté mon code, continuer")
        // With the field empty, the first request carries no phone and is refused.
        rule.onNodeWithText("Numéro de téléphone").performTextClearance()
        click("Obtenir le code de liaison")
        waitFor("Indiquez le numéro à lier")
        type("Numéro de téléphone", P); click("Obtenir le code de liaison")
        waitFor("En attente de la liaison")
        rule.onNodeWithText(stub.account(P).pairing).assertExists()
        stub.pair(P)
        waitFor("Abonnement", 20_000)
        click("← Retour")
        waitFor("Compte lié")
    }

    @Test fun repairAndUnlink() {
        signUpToMain()
        // pair only notifies open sockets, so both ends must be connected first.
        waitConnected()
        stub.pair(P); waitFor("Compte lié")
        stub.breakLink(P); waitFor("Liaison interrompue")
        click("Réparer"); waitFor("Compte lié")
        click("Réglages"); click("Délier le compte"); click("Annuler")
        assertEquals("linked", stub.account(P).link)
        click("Délier le compte"); click("Délier")
        waitFor("Compte non lié")
        assertEquals("none", stub.account(P).link)
    }
}
