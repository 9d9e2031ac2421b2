/*
 * The test builds a raw SMS-DELIVER PDU and broadcasts it as the system's SMS_RECEIVED intent. It
 * then idles the main looper so the manifest receiver runs, and checks the SQLite tables the
 * receiver writes. One test expects a recent pending request of the same amount to be approved,
 * credited and logged in both the payment and the UPI history. The other sends an amount whose
 * only pending request is older. It expects the requests and the balance to stay unchanged, with
 * just an unmatched UPI record written.
 */
package com.selrinex.wallet

import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import androidx.test.core.app.ApplicationProvider
import com.selrinex.MyApp
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.WalletTransaction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** SmsReceiver (manifest-registered) matches a bank SMS to a pending top-up of the same amount. */
@RunWith(RobolectricTestRunner::class)
class WalletSmsTest {
    private val app = ApplicationProvider.getApplicationContext<MyApp>()
    private val db = DatabaseHelper(app)
    private val agent = "9876500021"
    /**
     * Taken once per test instance, so request timestamps can be set relative to it.
     */
    private val now = System.currentTimeMillis()

    /** GSM 3GPP SMS-DELIVER PDU from an international number, UCS2 text. */
    private fun pdu(from: String, text: String): ByteArray = ByteArrayOutputStream().apply {
        write(0x00) // no SMSC
        write(0x04) // SMS-DELIVER, no more messages
        // The length byte counts address digits, not bytes, and 0x91 marks an international
        // number, which is why the sender reads back as +919876543210.
        write(from.length); write(0x91)
        (from + "F".repeat(from.length % 2)).chunked(2).forEach { write("${it[1]}${it[0]}".toInt(16)) }
        write(0x00); write(0x08) // PID, DCS = UCS2
        write(byteArrayOf(0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00)) // service centre time stamp
        // UCS2 text is UTF-16 big-endian, two bytes per character, and the length byte before it
        // counts those bytes.
        val ud = text.toByteArray(Charsets.UTF_16BE)
        write(ud.size); write(ud)
    }.toByteArray()

    private fun receive(text: String) {
        shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS")
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu("919876543210", text))).putExtra("format", "3gpp"))
        // Idling runs the receiver's onReceive before the assertions read the database.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun smsApprovesPendingRequestOfSameAmountAndWritesHistory() {
        // A pending request of 500, made one minute before the SMS arrives.
        db.insertWalletTransaction(WalletTransaction(agentMobile = agent, amount = 500.0, utrNumber = "UTRSMS1", timestamp = now - 60_000))
        receive("Rs 500 credited to a/c XX1234 by UPI Ref 123456789012")

        assertEquals("APPROVED", db.getAllWalletTransactions().single().status)
        // No balance was set for this agent, so 0 plus 500 gives 500.
        assertEquals(500.0, db.getAgentWalletBalance(agent), 0.001)
        val pay = db.getAllPaymentHistory().single()
        // Payment history keeps the amount as the integer 500 and the UPI reference taken from the
        // SMS text.
        assertEquals(listOf<Any?>(agent, 500, "AUTO_VERIFIED", "123456789012", "UPI_SMS"),
            listOf(pay.agentName, pay.amount, pay.status, pay.upiRefId, pay.source))
        val upi = db.getAllUpiHistory().single()
        assertTrue(upi.isMatched)
        assertEquals(listOf<Any?>(500, "123456789012", "+919876543210", agent),
            listOf(upi.amount, upi.upiRefNo, upi.senderUpi, upi.matchedAgent))
    }

    @Test
    fun smsWithNoFreshPendingOfThatAmountOnlyLogsUnmatchedUpi() {
        db.insertWalletTransaction(WalletTransaction(agentMobile = agent, amount = 500.0, utrNumber = "UTRSMS2", timestamp = now - 60_000))
        // The 750 request is 11 minutes old, so the 750 SMS finds no fresh match. The 500 request
        // is fresh but for a different amount.
        db.insertWalletTransaction(WalletTransaction(agentMobile = agent, amount = 750.0, utrNumber = "UTRSMS3", timestamp = now - 11 * 60_000))
        receive("INR 750 received via UPI Ref No 223456789012")

        assertTrue(db.getAllWalletTransactions().all { it.status == "PENDING" })
        // No balance was set for this agent, so 0 means nothing was credited.
        assertEquals(0.0, db.getAgentWalletBalance(agent), 0.001)
        assertTrue(db.getAllPaymentHistory().isEmpty())
        val upi = db.getAllUpiHistory().single()
        assertFalse(upi.isMatched)
        assertNull(upi.matchedAgent)
        // The reference is still read from the "Ref No" wording even though nothing matched.
        assertEquals("223456789012", upi.upiRefNo)
    }
}
