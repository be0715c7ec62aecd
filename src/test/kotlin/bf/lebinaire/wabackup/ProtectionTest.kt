package bf.lebinaire.wabackup

import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ProtectionTest : HostTest() {
    /**
     * A copy taken under the stub's lock, so a check never reads the object while the dispatcher
     * writes it.
     */
    private val saved get() = synchronized(stub) { org.json.JSONObject(stub.account(P).protection.toString()) }

    @Test fun switchAndNumberList() {
        signUpToMain(); click("Protection")
        click("Bloquer tous les appels")
        waitUntil { saved.getBoolean("calls_block_all") && AppState.me.value!!.getJSONObject("protection").getBoolean("calls_block_all") }
        rule.onNodeWithText("Bloquer tous les appels").assertIsOn()
        // 12 3 reduces to three digits and is not saved, so the list stays empty.
        click("Ajouter : Numéros bloqués"); type("Numéro", "12 3"); click("Ajouter")
        rule.waitForIdle()
        assertEquals(0, saved.getJSONArray("blocked_numbers").length())
        click("Ajouter : Numéros bloqués")
        rule.onNodeWithText("Numéro").performTextReplacement("+226 70 11 22 33"); click("Ajouter")
        waitFor("22670112233")
        assertEquals("[\"22670112233\"]", saved.getJSONArray("blocked_numbers").toString())
    }

    @Test fun nightAndAutoBlockPatchesKeepTheOtherKeys() {
        signUpToMain(); click("Protection")
        click("22:00")
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(23, 30); picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("23:30")
        val night = saved.getJSONObject("night")
        assertEquals(listOf<Any>(false, "23:30", "07:00"), listOf<Any>(night.getBoolean("on"), night.getString("from"), night.getString("to")))
        click("6 h")
        waitUntil { saved.getJSONObject("auto_block").getInt("hours") == 6 }
        val ab = saved.getJSONObject("auto_block")
        // on and calls keep their defaults after hours goes from 1 to 6.
        assertEquals(listOf<Any>(true, 3), listOf<Any>(ab.getBoolean("on"), ab.getInt("calls")))
    }
}
