/*
 * Robolectric UI tests of RechargeActivity against a local MockWebServer that stands in for the
 * recharge gateway. Before each test, setUp writes the gateway's URL template and credentials into
 * Firestore's admin_settings/recharge_api. Each test logs in an agent through open, which sets the
 * same balance in SQLite, in Firestore and in the session. It then drives the screen and checks
 * the outgoing request, the toast, both stored balances and the History tab. Async results reach
 * the UI only when the main looper is idled, so the tests wait through waitFor or waitForToast
 * rather than asserting at once.
 */
package com.selrinex.recharge

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.util.UserSession
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress

@RunWith(AndroidJUnit4::class)
class RechargeTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The server serves queued responses in order, one per request, so each test enqueues exactly
     * what its taps should receive.
     */
    private val server = MockWebServer()
    private val store = FirebaseFirestore.getInstance()
    /**
     * Null when no activity is open; tearDown closes whatever a test left here.
     */
    private var scenario: ActivityScenario<RechargeActivity>? = null
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        // AndroidViewModelFactory keeps the first test's Application in a static: drop it so the
        // view model gets this test's application (its SQLite file and session).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Port 0 picks a free port, which the URL template below then embeds through server.port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The app is expected to fill the brace placeholders: key and pass from this document, the
        // rest from the form. The success test reads them back as
        // userid=K1&pass=P1&mob=9876543210&opt=A&amt=199.
        store.collection("admin_settings").document("recharge_api").set(mapOf(
            "apiUrl" to "http://127.0.0.1:${server.port}/api?userid={key}&pass={pass}&mob={mobile}&opt={operator}&amt={amount}&agentid={txnid}&fmt=JSON",
            "key" to "K1", "pass" to "P1"))
    }

    @After fun tearDown() {
        // Safe-call because a test such as closedScreenStopsFollowingTheCloudWallet closes the
        // screen itself and sets scenario to null.
        scenario?.close()
        server.shutdown()
    }

    // Logs in the agent with the wallet in SQLite and in agents/{mobile}, then opens the screen.
    private fun open(agent: String, wallet: Double) {
        UserSession(ctx).saveSession(agent, "Agent", "AGENT")
        // SQLite and agents/{mobile} get the same figure, so neither source changes what the
        // screen shows at start.
        DatabaseHelper(ctx).setAgentWalletBalance(agent, wallet)
        store.collection("agents").document(agent).set(mapOf("walletBalance" to wallet))
        scenario = ActivityScenario.launch(RechargeActivity::class.java)
        // The header shows two decimals, so 500.0 is awaited as "Wallet Balance: ₹500.00". This
        // also proves the screen loaded the seeded balance.
        waitFor("Wallet Balance: ₹%.2f".format(wallet))
    }

    /**
     * Polls for up to 10 seconds until at least one node shows exactly this text, and fails with a
     * timeout otherwise.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Null until a toast has been shown, which is what waitForToast polls for. ShadowToast.reset
     * sets it back between two attempts.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    // Toasts of async results come through the main looper, which only runs when idled.
    private fun waitForToast() = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); toast() != null }

    // Types a 10-digit number (the operator is detected from it) and taps Recharge.
    private fun rechargeMobile(number: String) {
        compose.onNodeWithText("Mobile Number").performTextInput(number)
        // Waits until operator detection from the typed number is done, so the tap does not send a
        // request without an operator.
        waitFor("Operator: AIRTEL")
        compose.onNodeWithText("Recharge Now").performScrollTo().performClick()
    }

    @Test fun successfulRechargeLowersWalletAndShowsSuccessRow() {
        // One queued reply for one expected request. A SUCCESS status with an operator id is the
        // case the screen should treat as done.
        server.enqueue(MockResponse().setBody("""{"status":"SUCCESS","opid":"OP1"}"""))
        open("9100000001", 500.0)
        compose.onNodeWithText("Customer Name").performTextInput("Ramu")
        rechargeMobile("9876543210")
        waitForToast()
        assertEquals("Recharge Successful for 9876543210!", toast())
        // 500 minus the recharge amount of 199 gives 301. The same figure is then checked in
        // SQLite and in agents/{mobile}.
        waitFor("Wallet Balance: ₹301.00")
        // No amount was typed, so the amt=199 in this path is the amount the screen had already
        // filled in.
        val path = server.takeRequest().path!!
        assertTrue(path, path.contains("userid=K1&pass=P1&mob=9876543210&opt=A&amt=199"))
        assertEquals(301.0, DatabaseHelper(ctx).getAgentWalletBalance("9100000001"), 0.001)
        assertEquals(301.0, store.collection("agents").document("9100000001").get().result.getDouble("walletBalance")!!, 0.001)

        compose.onNodeWithText("History").performClick()
        // A history row joins the customer name and the number with a bullet.
        waitFor("Ramu • 9876543210")
        compose.onNodeWithText("OPID: OP1").assertExists()
        compose.onAllNodesWithText("SUCCESS").assertCountEquals(2) // filter chip + row
    }

    @Test fun refusedRechargeKeepsWalletRecordsFailedAndShowsIpDialog() {
        // The gateway refuses through the status field of a normal 200 reply, not through the HTTP
        // code.
        server.enqueue(MockResponse().setBody("""{"status":"FAILED","message":"Invalid Access: IP not whitelisted"}"""))
        open("9100000002", 500.0)
        rechargeMobile("9876543210")
        // A refusal about the IP whitelist opens a dialog with this title, and a toast carries the
        // gateway's message as well.
        waitFor("IP Whitelist Nahi Hai")
        assertEquals("Invalid Access: IP not whitelisted", toast())
        // Exactly one request was made, so the refusal was not retried.
        assertEquals(1, server.requestCount)
        compose.onNodeWithText("OK").performClick()
        // The balance is still 500, both in SQLite and on screen, so no deduction remains.
        assertEquals(500.0, DatabaseHelper(ctx).getAgentWalletBalance("9100000002"), 0.001)
        compose.onNodeWithText("Wallet Balance: ₹500.00").assertExists()

        compose.onNodeWithText("History").performClick()
        // No customer name was typed, so the row falls back to "Customer (number)".
        waitFor("Customer (9876543210) • 9876543210")
        compose.onAllNodesWithText("FAILED").assertCountEquals(2) // filter chip + row
    }

    @Test fun unsuccessfulStatusOrTextKeepsWallet() {
        // Two replies for two taps: first a JSON UNSUCCESSFUL status with a message, then a
        // plain-text body. The toast shows the message field for the first and the raw text for
        // the second.
        server.enqueue(MockResponse().setBody("""{"status":"UNSUCCESSFUL","message":"Recharge not done"}"""))
        server.enqueue(MockResponse().setBody("Recharge Unsuccessful"))
        open("9100000007", 500.0)
        rechargeMobile("9876543210")
        waitForToast()
        assertEquals("Recharge not done", toast())
        // Reset so that the second waitForToast waits for a new toast instead of finding the first
        // one.
        ShadowToast.reset()
        compose.onNodeWithText("Recharge Now").performScrollTo().performClick()
        waitForToast()
        assertEquals("Recharge Unsuccessful", toast())
        assertEquals(2, server.requestCount)
        assertEquals(500.0, DatabaseHelper(ctx).getAgentWalletBalance("9100000007"), 0.001)
    }

    @Test fun dthIdIsSentAsOneEncodedValue() {
        server.enqueue(MockResponse().setBody("""{"status":"SUCCESS"}"""))
        open("9100000008", 500.0)
        compose.onNodeWithText("DTH").performClick()
        // The DTH id contains "&amt=1". Written into the URL unencoded, it would add a second amt
        // parameter; the checks below expect the decoded mob to come back whole and amt to appear
        // only once, as 199.
        compose.onNodeWithText("DTH Number / Customer ID").performTextInput("1234&amt=1")
        compose.onNodeWithText("Recharge Now").performScrollTo().performClick()
        waitForToast()
        val url = server.takeRequest().requestUrl!!
        assertEquals("1234&amt=1", url.queryParameter("mob"))
        assertEquals(listOf("199"), url.queryParameterValues("amt"))
    }

    @Test fun closedScreenStopsFollowingTheCloudWallet() {
        open("9100000009", 500.0)
        scenario?.close()
        scenario = null
        // After the screen is closed, this cloud write of 42 must not reach SQLite.
        store.collection("agents").document("9100000009").set(mapOf("walletBalance" to 42.0))
        // Idling delivers any pending main-thread callback that would apply the change, so the
        // unchanged 500 below is meaningful.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(500.0, DatabaseHelper(ctx).getAgentWalletBalance("9100000009"), 0.001)
    }

    @Test fun nineDigitNumberIsRefusedBeforeAnyRequest() {
        open("9100000003", 500.0)
        // Nine digits fail the 10-digit check, so a toast shows and the server sees no request.
        compose.onNodeWithText("Mobile Number").performTextInput("987654321")
        compose.onNodeWithText("Recharge Now").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("Sahi 10-Digit Mobile Number Enter Karein", toast())
        assertEquals(0, server.requestCount)
    }

    @Test fun amountAboveBalanceIsRefused() {
        // With 100 in the wallet, the default amount of 199 is more than is available. The toast
        // shows the balance without decimals.
        open("9100000004", 100.0)
        rechargeMobile("9876543210")
        compose.waitForIdle()
        assertEquals("Insufficient Wallet Balance! Available: ₹100", toast())
        assertEquals(0, server.requestCount)
        assertEquals(100.0, DatabaseHelper(ctx).getAgentWalletBalance("9100000004"), 0.001)
    }

    @Test fun plansFallBackToBuiltInListAndPickFillsAmount() {
        open("9100000005", 500.0)
        compose.onNodeWithText("View Plans").performScrollTo().performClick()
        waitFor("₹149") // the plan API host cannot be reached here, so the built-in list shows
        compose.onNodeWithText("₹149").performClick()
        compose.waitForIdle()
        // Picking a plan closes the list, so no "₹149" node remains, and the amount field then
        // holds 149.
        compose.onNodeWithText("₹149").assertDoesNotExist()
        compose.onNodeWithText("Amount (₹)").assert(hasText("149"))
    }

    @Test fun historySearchAndDelete() {
        val agent = "9100000006"
        // Two records go straight into Firestore, with dates 1000 and 1001 and numbers ending 0
        // and 1, so the second, newer one is listed first.
        listOf(Triple("h1-$agent", "Ramesh", "SUCCESS"), Triple("h2-$agent", "Suresh", "FAILED")).forEachIndexed { i, (id, name, status) ->
            store.collection("recharges").document(id).set(mapOf("id" to id, "customerName" to name, "mobile" to "987650000$i",
                "operator" to "JIO", "amount" to 199.0, "date" to 1000L + i, "status" to status, "agentMobile" to agent))
        }
        open(agent, 500.0)
        compose.onNodeWithText("History").performClick()
        waitFor("Suresh • 9876500001") // newest first

        // The lowercase fragment matches only one of the two names, which leaves a single row, so
        // the one Delete button belongs to that row.
        compose.onNodeWithText("Search Number / Name / Operator").performTextInput("rames")
        waitFor("Ramesh • 9876500000")
        compose.onNodeWithText("Suresh • 9876500001").assertDoesNotExist()
        compose.onNodeWithText("Delete").performClick()
        waitForToast()
        assertEquals("Record Delete Ho Gaya", toast())
        // After the delete the filtered list is empty, while the other record stays in Firestore,
        // as the last check shows.
        waitFor("Koi Recharge History Nahi Mili")
        assertFalse(store.collection("recharges").document("h1-$agent").get().result.exists())
        assertTrue(store.collection("recharges").document("h2-$agent").get().result.exists())
    }
}
