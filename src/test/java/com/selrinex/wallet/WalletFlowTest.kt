/*
 * Tests of the wallet top-up screens against the shared SQLite database, each starting with an
 * AGENT session and a balance of 100. One test follows a request from AddWalletBalanceActivity,
 * through the intent it starts, into PaymentActivity and on to approval in AdminWalletActivity,
 * and checks that the credit lands once. The others check that bad input is refused and that a
 * reject leaves the balance alone. The last checks that a request approved elsewhere while the
 * admin list is open can neither be rejected nor credited again.
 */
package com.selrinex.wallet

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selrinex.AdminWalletActivity
import com.selrinex.MyApp
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.WalletTransaction
import com.selrinex.util.UserSession
import com.selrinex.v2.AddWalletBalanceActivity
import com.selrinex.v2.PaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Top-up request: AddWalletBalance -> Payment -> AdminWallet approve/reject, and the input checks. */
@RunWith(RobolectricTestRunner::class)
class WalletFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyApp>()
    /**
     * Built on the same application, so this helper sees the rows the screens write.
     */
    private val db = DatabaseHelper(app)
    private val agent = "9876500011"

    @Before
    fun login() {
        UserSession(app).saveSession(agent, "Ravi Mobiles", "AGENT")
        // Every test starts from 100, so a later 600 means exactly one credit of 500.
        db.setAgentWalletBalance(agent, 100.0)
    }

    @Test
    fun requestMadeByAgentIsListedPendingAndApprovedOnce() {
        val payIntent = ActivityScenario.launch(AddWalletBalanceActivity::class.java).use {
            compose.onNodeWithText("₹100.0").assertExists()
            compose.onNodeWithText("Amount (₹)").performTextInput("500")
            compose.onNodeWithText("Add Balance").performClick()
            // The started intent is read from the Robolectric shadow rather than followed, so its
            // extras can be handed to PaymentActivity below.
            shadowOf(app).nextStartedActivity
        }
        assertEquals(PaymentActivity::class.java.name, payIntent.component?.className)
        ActivityScenario.launch<PaymentActivity>(payIntent).use {
            compose.onNodeWithText("₹500.0").assertExists()
            compose.onNodeWithText("UTR / UPI Ref No").performTextInput("UTR500A")
            compose.onNodeWithText("Submit Request").performClick()
            // Only a substring of the confirmation toast is checked.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("approval"))
        }
        ActivityScenario.launch(AdminWalletActivity::class.java).use {
            compose.onNodeWithText("Agent: $agent").assertExists()
            compose.onNodeWithText("UTR: UTR500A").assertExists()
            compose.onNodeWithText("Status: PENDING").assertExists()
            compose.onNodeWithText("Approve").performClick()
            compose.onNodeWithText("Status: APPROVED").assertExists()
            // Once the request is approved, no Approve button remains, so the same row cannot be
            // approved twice from the list.
            compose.onNodeWithText("Approve").assertDoesNotExist()
            compose.onNodeWithText("Total Approved: ₹500.0").assertExists()
        }
        // The starting 100 plus 500 approved gives 600.
        assertEquals(600.0, db.getAgentWalletBalance(agent), 0.001)

        // the approved reference sent again gives no second pending request to approve
        ActivityScenario.launch<PaymentActivity>(payIntent).use {
            compose.onNodeWithText("UTR / UPI Ref No").performTextInput("UTR500A")
            compose.onNodeWithText("Submit Request").performClick()
        }
        // A single row overall means the repeated reference was not stored at all, not even as a
        // rejected entry.
        assertEquals(listOf("APPROVED"), db.getAllWalletTransactions().map { it.status })
        assertTrue(db.getPendingWalletTransactions().isEmpty())
    }

    @Test
    fun badAmountAndBlankUtrAddNothing() {
        ActivityScenario.launch(AddWalletBalanceActivity::class.java).use {
            // An amount of 0 is refused, so no activity starts and no row is written.
            compose.onNodeWithText("Amount (₹)").performTextInput("0")
            compose.onNodeWithText("Add Balance").performClick()
            assertEquals("Sahi amount daalein", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(app).nextStartedActivity)
        }
        // Launched with its own intent carrying an amount of 200, which skips the first screen;
        // the UTR field is left blank.
        ActivityScenario.launch<PaymentActivity>(Intent(app, PaymentActivity::class.java).putExtra("amount", 200.0)).use {
            compose.onNodeWithText("Submit Request").performClick()
            assertEquals("UTR number daalein", ShadowToast.getTextOfLatestToast())
        }
        assertTrue(db.getAllWalletTransactions().isEmpty())
    }

    @Test
    fun rejectLeavesBalance() {
        // Inserted directly, so the list opens with this one request and its Reject button.
        db.insertWalletTransaction(WalletTransaction(agentMobile = agent, amount = 300.0, utrNumber = "UTR300R"))
        ActivityScenario.launch(AdminWalletActivity::class.java).use {
            compose.onNodeWithText("Reject").performClick()
            compose.onNodeWithText("Status: REJECTED").assertExists()
            compose.onNodeWithText("Reject").assertDoesNotExist()
            compose.onNodeWithText("Total Approved: ₹0.0").assertExists()
        }
        // The balance stays at the starting 100.
        assertEquals(100.0, db.getAgentWalletBalance(agent), 0.001)
    }

    @Test
    fun requestApprovedMeanwhileIsNotRejectedOrCreditedTwice() {
        db.insertWalletTransaction(WalletTransaction(agentMobile = agent, amount = 300.0, utrNumber = "UTR300S"))
        val id = db.getAllWalletTransactions().single().id
        ActivityScenario.launch(AdminWalletActivity::class.java).use {
            // The approval happens behind the screen, so its list is stale when Reject is tapped.
            db.approveWalletTransaction(id) // a matched bank SMS approves it while the list still shows PENDING
            compose.onNodeWithText("Reject").performClick()
            assertEquals("Reject fail hua!", ShadowToast.getTextOfLatestToast())
            // After the failed reject, the list shows the stored APPROVED status.
            compose.onNodeWithText("Status: APPROVED").assertExists()
        }
        // A second approve of the same id must not credit again: 100 plus one credit of 300 gives
        // 400.
        db.approveWalletTransaction(id)
        assertEquals(400.0, db.getAgentWalletBalance(agent), 0.001)
    }
}
