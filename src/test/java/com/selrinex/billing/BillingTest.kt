/*
 * Robolectric tests of BillingActivity checkout, with a MockWebServer standing in for both receipt
 * gateways. setUp starts the server on loopback and adds an agent with Charger (10 at ₹150) and
 * Cable (5 at ₹80). It also saves an AGENT session and writes the WhatsApp and SMS URL templates,
 * with {number} and {message} placeholders, into api_prefs. The tests check stock, transactions,
 * the request paths and the SmsHistory rows. awaitHistory polls because the history rows appear
 * asynchronously.
 */
package com.selrinex.billing

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selrinex.BillingActivity
import com.selrinex.MyApp
import com.selrinex.SmsHistoryActivity
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.Agent
import com.selrinex.data.model.Product
import com.selrinex.data.model.SmsHistory
import com.selrinex.util.UserSession
import java.net.InetAddress
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Bill checkout with receipt through the gateway URLs, the message history screen, and the empty-cart guard. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class BillingTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyApp>()
    private val db = DatabaseHelper(app)
    private val agent = "9876500021"
    /**
     * JUnit makes a new test-class instance per test, so each test gets its own server and request
     * queue.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Port 0 picks a free port; the templates below are built from server.url, so they must be
        // written after start.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        db.insertAgent(Agent(name = "Ravi Shop", mobile = agent, password = "pw", address = "Patna"))
        UserSession(app).saveSession(agent, "Ravi Shop", "AGENT")
        db.insertProduct(Product(name = "Charger", category = "Acc", quantity = 10, sellingPrice = 150.0, agentMobile = agent))
        db.insertProduct(Product(name = "Cable", category = "Acc", quantity = 5, sellingPrice = 80.0, agentMobile = agent))
        // commit writes synchronously, so the settings are in place before the activity reads
        // them.
        app.getSharedPreferences("api_prefs", Context.MODE_PRIVATE).edit()
            .putString("wa_api", server.url("/wa").toString() + "?to={number}&msg={message}")
            .putString("sms_api", server.url("/sms").toString() + "?to={number}&msg={message}")
            .commit()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Polls up to 200 × 50 ms = 10 s and returns as soon as n rows exist; on timeout it returns
     * what is there, so the caller's assertion shows the real count.
     */
    private fun awaitHistory(n: Int): List<SmsHistory> {
        repeat(200) { db.getAllSmsHistory().let { if (it.size >= n) return it }; Thread.sleep(50) }
        return db.getAllSmsHistory()
    }

    /**
     * Maps product name to quantity; products sharing a name would collapse into one entry.
     */
    private fun stock() = db.getAllProducts(agent).associate { it.name to it.quantity }

    @Test
    fun billOfTwoItemsLowersStocksAndSendsReceiptOnBothChannelsAfterAsking() {
        // One queued response per channel, since this test sends on both.
        server.enqueue(MockResponse().setBody("ok"))
        server.enqueue(MockResponse().setBody("ok"))
        ActivityScenario.launch(BillingActivity::class.java).use {
            compose.onNodeWithText("Charger").performClick()
            compose.onNodeWithText("Cable").performClick()
            // The first "+" belongs to the Charger row, making 2 × 150 + 1 × 80 = 380.
            compose.onAllNodesWithText("+")[0].performClick() // Charger x2
            compose.onNodeWithText("Customer Name").performTextInput("Amit")
            // The request paths later show 9876543210, so the +91 prefix and the spaces are
            // stripped before sending.
            compose.onNodeWithText("Customer Mobile").performTextInput("+91 98765 43210")
            compose.onNodeWithText("UPI").performClick()
            compose.onNodeWithText("Total: ₹380.0").assertExists()
            compose.onNodeWithText("Checkout").performClick()
            // ask_each_time is not set in setUp, so the channel dialog appears, and BOTH sends to
            // WhatsApp and SMS.
            compose.onNodeWithText("BOTH").performClick() // ask_each_time defaults to true
            compose.onNodeWithText("Cart (0)").assertExists()
        }
        // Stock drops by the sold counts: Charger 10 − 2 = 8 and Cable 5 − 1 = 4.
        assertEquals(mapOf("Charger" to 8, "Cable" to 4), stock())
        val trans = db.getTransactions(agent)
        // One OUT transaction per cart line, each noted with customer name and payment mode.
        assertEquals(2, trans.size)
        assertTrue(trans.all { it.type == "OUT" && it.note == "Bill: Amit (UPI)" })

        // Requests are taken in arrival order, WhatsApp first; a 10 s timeout yields null and
        // fails the test.
        val wa = server.takeRequest(10, TimeUnit.SECONDS)!!
        val sms = server.takeRequest(10, TimeUnit.SECONDS)!!
        val history = awaitHistory(2)
        // Both rows carry the same receipt text, so checking the first is enough.
        val receipt = history.first().message
        for (r in listOf("Ravi Shop", "Charger x2 @ ₹150.0 = ₹300.0", "Cable x1 @ ₹80.0 = ₹80.0", "Total: ₹380.0 (UPI)")) {
            assertTrue(receipt, receipt.contains(r))
        }
        // URLEncoder form-encodes the receipt (spaces become +), and both gateways must receive
        // exactly that encoding.
        val query = "?to=9876543210&msg=" + URLEncoder.encode(receipt, "UTF-8")
        assertEquals("/wa$query", wa.path)
        assertEquals("/sms$query", sms.path)
        // Compared as a set, so the order of the two rows does not matter.
        assertEquals(setOf("WA_API" to "SENT", "SMS_API" to "SENT"), history.map { it.apiUsed to it.status }.toSet())
    }

    @Test
    fun failedGatewayIsShownAsFailedInHistoryAndClearEmptiesIt() {
        // A fixed SMS mode with asking turned off sends straight to SMS with no dialog.
        app.getSharedPreferences("api_prefs", Context.MODE_PRIVATE).edit()
            .putString("send_mode", "SMS").putBoolean("ask_each_time", false).commit()
        server.enqueue(MockResponse().setResponseCode(500).setBody("down"))
        ActivityScenario.launch(BillingActivity::class.java).use {
            compose.onNodeWithText("Charger").performClick()
            compose.onNodeWithText("Customer Mobile").performTextInput("9876543210")
            compose.onNodeWithText("Checkout").performClick()
            compose.onNodeWithText("Bill kaise bhejna hai?").assertDoesNotExist()
            assertEquals("Bill Save Ho Gaya!", ShadowToast.getTextOfLatestToast())
        }
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS)!!.path!!.startsWith("/sms?to=9876543210&msg="))
        val row = awaitHistory(1).single()
        // Exactly one request means the failed send was not retried and WhatsApp was not used.
        assertEquals(1, server.requestCount)
        assertEquals("FAILED", row.status)

        ActivityScenario.launch(SmsHistoryActivity::class.java).use { sc ->
            compose.onNodeWithText("To: 9876543210").assertExists()
            compose.onNodeWithText("Channel: SMS_API").assertExists()
            compose.onNodeWithText("Status: FAILED").assertExists()
            // The stored response combines the HTTP code and the body as "Code: 500 | down".
            compose.onNodeWithText("Response: Code: 500 | down").assertExists()
            compose.onNodeWithText("Clear").performClick()
            compose.onNodeWithText("Koi message history nahi hai").assertExists()
            assertTrue(db.getAllSmsHistory().isEmpty())
            var finishing = false
            compose.onNodeWithContentDescription("Back").performClick()
            sc.onActivity { finishing = it.isFinishing }
            // Back in the history screen finishes the activity.
            assertTrue(finishing)
        }
    }

    @Test
    fun checkoutWithEmptyCartChangesNothing() {
        ActivityScenario.launch(BillingActivity::class.java).use {
            compose.onNodeWithText("Customer Mobile").performTextInput("9876543210")
            compose.onNodeWithText("Checkout").performClick()
            assertEquals("Cart khali hai! Pehle product add karein", ShadowToast.getTextOfLatestToast())
            compose.onNodeWithText("Bill kaise bhejna hai?").assertDoesNotExist()
        }
        assertEquals(mapOf("Charger" to 10, "Cable" to 5), stock())
        assertTrue(db.getTransactions(agent).isEmpty())
        assertTrue(db.getAllSmsLogs().isEmpty())
        assertEquals(0, server.requestCount)
    }
}
