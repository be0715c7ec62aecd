/*
 * Checks reading of backed-up items: the chat list with previews and unread counts, a chat in time
 * order, message search with starring, and the call log.
 */
package bf.lebinaire.wabackup

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReadTest : HostTest() {
    /**
     * Items are queued before SyncService exists, so its first run stores them all. The count in
     * the title is the unread total: two from Issa, plus the group message and the missed call.
     */
    private fun synced() {
        signUpToMain(services = false)
        text("m1", "226700@s", "Issa", "Bonjour Awa", 1700000000)
        text("m2", "226700@s", "Issa", "Tu viens demain ?", 1700000060)
        text("g1", "g@g", "", "Le repas est prêt", 1700000100, ""","group":true,"chat_name":"Famille","sender_name":"Fati"""")
        stub.incoming(P, org.json.JSONObject("""{"kind":"call","uid":"c1","chat":"226722@s","name":"Moussa","ts":1700000200,"missed":true}"""))
        runServices()
        waitFor("Discussions (4)")
    }

    /**
     * Screen y of the text's node; a smaller value is higher up.
     */
    private fun y(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    private fun search(q: String) = rule.onNodeWithText("Rechercher", substring = true).performTextReplacement(q)

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun chatListAndChat() {
        synced()
        rule.onNodeWithText("Fati: Le repas est prêt").assertExists()
        rule.onNodeWithText("2 non lu(s)").assertExists()
        click("Issa")
        waitFor("Tu viens demain ?")
        assertTrue(y("Bonjour Awa") < y("Tu viens demain ?"))
        click("← Retour")
        waitFor("Discussions (2)")
        // Opening the chat clears Issa's two unread, so the title goes from 4 to 2.
        assertEquals(0, Db.get(app).chats().first { it.title == "Issa" }.unread)
    }

    @Test fun searchAndStarred() {
        synced()
        click("Issa"); waitFor("Bonjour Awa")
        rule.onNodeWithText("Bonjour Awa").performTouchInput { longClick() }
        waitFor("★")
        click("← Retour"); click("Messages")
        search("repas"); waitFor("Le repas est prêt")
        // Issa is in neither body, so these matches come from the name.
        search("Issa"); waitUntil { shown("Bonjour Awa") && !shown("Le repas est prêt") }
        search("T"); waitUntil { !shown("Bonjour Awa") && !shown("Tu viens demain ?") }
        // onNode needs exactly one toggleable node on this screen, or it fails.
        rule.onNode(isToggleable()).performClick()
        waitUntil { shown("Bonjour Awa") && !shown("Tu viens demain ?") }
    }

    @Test fun callLog() {
        synced()
        click("Appels")
        waitFor("📞 Appel manqué")
        rule.onNodeWithText("Moussa", substring = true).assertExists()
    }
}
