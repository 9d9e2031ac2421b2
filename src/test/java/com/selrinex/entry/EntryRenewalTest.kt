/*
 * Drives RenewalScreen for an agent row inserted just before RenewalActivity starts. A renewal
 * with at least 100 in the wallet adds 30 days to the existing expiry, takes 100 and starts
 * LoginActivity. With less, it shows an error and changes nothing. The auto-renew switch writes
 * the autoRenew flag straight to the agent row.
 */
package com.selrinex.entry

import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selrinex.LoginActivity
import com.selrinex.MyApp
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.Agent
import com.selrinex.v2.RenewalActivity
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** RenewalScreen: wallet-funded renewal and the auto-renew switch. */
@RunWith(RobolectricTestRunner::class)
class EntryRenewalTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyApp>()
    private val db = DatabaseHelper(app)
    private val day = 86_400_000L
    /**
     * JUnit makes a new instance for each test, so this is set once per test; 2 days and 1 hour
     * shows as "Days Left: 2".
     */
    private val expiry = System.currentTimeMillis() + 2 * day + 3_600_000L

    /**
     * The row is inserted before launch so the screen finds it when it starts.
     */
    private fun launch(mobile: String, balance: Double): ActivityScenario<RenewalActivity> {
        db.insertAgent(Agent(name = "Renew Shop", mobile = mobile, password = "pw", address = "a", expiryDate = expiry, walletBalance = balance))
        return ActivityScenario.launch(Intent(app, RenewalActivity::class.java)
            .putExtra("agent_mobile", mobile).putExtra("agent_name", "Renew Shop"))
    }

    @Test
    fun renewWithEnoughBalanceAddsThirtyDaysAndTakes100() {
        launch("9811100007", 250.0).use {
            compose.onNodeWithText("Days Left: 2").assertExists()
            compose.onNodeWithText("Wallet Balance: Rs 250").assertExists()
            compose.onNodeWithText("Renew Now").performClick()
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Plan Renewed Successfully!"))
            // Starting from 250 in the wallet, one renewal leaves 150 and moves expiry forward by
            // exactly 30 days.
            assertEquals(expiry + 30 * day, db.getAgentByMobile("9811100007")!!.expiryDate)
            assertEquals(150.0, db.getAgentWalletBalance("9811100007"), 0.001)
            assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun tooLittleBalanceRefusesAndSwitchSetsAutoRenew() {
        launch("9811100008", 50.0).use {
            compose.onNodeWithText("Renew Now").performClick()
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Insufficient Wallet Balance!"))
            // 50 is below the 100 charge, so expiry, balance and navigation all stay as they were.
            assertEquals(expiry, db.getAgentByMobile("9811100008")!!.expiryDate)
            assertEquals(50.0, db.getAgentWalletBalance("9811100008"), 0.001)
            assertNull(shadowOf(app).nextStartedActivity)

            // onNode fails unless exactly one toggleable node exists, so this is the auto-renew
            // switch.
            compose.onNode(isToggleable()).performClick()
            assertTrue(db.getAgentByMobile("9811100008")!!.autoRenew)
        }
    }
}
