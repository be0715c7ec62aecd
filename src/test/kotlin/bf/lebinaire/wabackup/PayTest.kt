package bf.lebinaire.wabackup

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PayTest : HostTest() {
    private fun payWithOtp() {
        signUpToMain(); click("S'abonner")
        waitFor("Composer *144*4*6#")
        type("Code OTP", "4321"); click("Payer")
        waitFor("Paiement en attente")
    }

    @Test fun payIsPendingOnTheStandIn() {
        signUpToMain(); click("S'abonner")
        waitFor("Composer *144*4*6#"); click("Composer *144*4*6#")
        assertEquals("*144*4*6#", started(Intent.ACTION_DIAL).data!!.schemeSpecificPart)
        click("Payer")
        waitFor("Saisissez le code OTP reçu par USSD")
        type("Code OTP", "4321"); click("Payer")
        waitFor("Paiement en attente")
        val pay = stub.payments.values.single()
        assertEquals(listOf<Any>("pending", P, 1), listOf<Any>(pay.getString("state"), pay.getString("phone"), pay.getInt("months")))
    }

    @Test fun paymentConfirmedByTheTestSavesTheReceipt() {
        payWithOtp()
        val pay = stub.payments.values.single()
        // Set under the stub's lock because the dispatcher reads payments under it; the app sees
        // the change on a later status request.
        synchronized(stub) { pay.put("state", "confirmed") } // billing never confirms: only this test does
        waitFor("Paiement confirmé", 20_000)
        waitUntil { File(app.filesDir, "receipts").list()?.size == 1 }
        assertTrue(File(app.filesDir, "receipts").listFiles()!!.single().readText().contains(pay.getString("ref")))
        click("Terminer")
        waitFor("Discussions")
        // paid now holds because the profile finds a confirmed payment for this token.
        assertTrue(AppState.me.value!!.getBoolean("paid"))
    }
}
