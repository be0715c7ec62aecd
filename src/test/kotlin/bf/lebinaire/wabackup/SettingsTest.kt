/*
 * Covers the settings screen: the PIN lock across pause and recreation, the privacy switches,
 * export and share, the guide and privacy links, and deleting everything on the server and on the
 * device.
 */
package bf.lebinaire.wabackup

import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : HostTest() {
    private fun unlock(pin: String) { type("Code PIN", pin); click("Déverrouiller") }

    private fun synced() {
        // services is false so the message is queued before the service's first run.
        signUpToMain(services = false)
        text("m1", "226700@s", "Issa", "Bonjour Awa", 1700000000)
        runServices(); waitFor("Issa")
    }

    @Test fun pinLocksTheAppUntilTheRightPin() {
        signUpToMain(); click("Réglages")
        click("Verrouiller par code PIN"); type("Code PIN", "12a34"); click("Enregistrer")
        // 12a34 keeps its digits, 1234, and the stored hash is sha256 of wab followed by them.
        assertEquals(sha256("wab1234"), Prefs.s(app, "pin_hash"))
        // Stopping to CREATED and resuming must bring up the lock screen.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("WA Backup est verrouillé")
        unlock("9999"); waitFor("Code PIN incorrect")
        unlock("1234"); waitFor("Réglages")
        // A recreated activity must show the lock again.
        rule.activityRule.scenario.recreate()
        waitFor("WA Backup est verrouillé"); unlock("1234")
        click("Réglages"); click("Verrouiller par code PIN")
        // Turning the switch off clears both the flag and the hash.
        assertFalse(Prefs.b(app, "lock_on")); assertEquals("", Prefs.s(app, "pin_hash"))
    }

    @Test fun privacySwitchesKeepTheirValues() {
        signUpToMain(); click("Réglages")
        // Each switch is tapped once from its default. After recreation the first reads off and
        // the other two on, so the first starts on and the other two start off.
        click("Bloquer les captures d'écran"); click("Masquer le texte des notifications"); click("Déverrouiller par empreinte")
        rule.activityRule.scenario.recreate()
        click("Réglages")
        rule.onNodeWithText("Bloquer les captures d'écran").assertIsOff()
        rule.onNodeWithText("Masquer le texte des notifications").assertIsOn()
        rule.onNodeWithText("Déverrouiller par empreinte").assertIsOn()
        // No FLAG_SECURE on the window, in line with the switch being off.
        assertEquals(0, rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test fun exportSharesTheChats() {
        synced()
        click("Réglages"); click("Exporter et partager les discussions")
        val chooser = started(Intent.ACTION_CHOOSER)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        // The line format comes from exportChats: sender, space, colon, space, body.
        assertTrue(File(app.cacheDir, "exports/wa-backup.txt").readText().contains("Issa : Bonjour Awa"))
    }

    @Test fun guideAndPrivacyPages() {
        signUpToMain(); click("Réglages")
        click("Guide d'utilisation")
        assertEquals("https://app.example/guide", started(Intent.ACTION_VIEW).dataString)
        click("Politique de confidentialité")
        assertEquals("https://app.example/privacy", started(Intent.ACTION_VIEW).dataString)
    }

    @Test fun deleteEverything() {
        synced()
        click("Réglages"); click("Tout supprimer"); click("Annuler")
        // Annuler must not delete the server account.
        assertEquals(1, stub.accounts.size)
        click("Tout supprimer"); click("Supprimer")
        waitFor("Créer mon compte")
        assertTrue(stub.accounts.isEmpty())
        assertEquals(0, Db.get(app).countMessages())
        assertEquals("", Prefs.s(app, "token"))
        // Deletion also stops the sync service.
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
