/*
 * Robolectric UI tests for AdminPanelActivity under an ADMIN session. They cover adding an agent
 * and refusing a duplicate mobile, the +30 Days expiry step, delete after confirmation, chat and
 * recharge settings read back by other code, and opening a chat from the agentMobile extra. Every
 * test launches through launch, which saves the session before starting the activity and keeps the
 * scenario so @After closes it.
 */
package com.selrinex.admin

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selrinex.AdminPanelActivity
import com.selrinex.AgentChatActivity
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.Agent
import com.selrinex.recharge.RechargeApiConfig
import com.selrinex.recharge.RechargeRepository
import com.selrinex.util.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminPanelTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so the database helper is built only when a test first uses it.
     */
    private val db by lazy { DatabaseHelper(ctx) }

    private var scenario: ActivityScenario<*>? = null

    private fun launch(agentMobile: String? = null) {
        UserSession(ctx).saveSession("9000000001", "Admin", "ADMIN")
        // With no mobile the extra is stored as null, which opens the plain panel.
        scenario = ActivityScenario.launch<AdminPanelActivity>(Intent(ctx, AdminPanelActivity::class.java).putExtra("agentMobile", agentMobile))
    }

    @After fun closeActivity() { scenario?.close() }

    /**
     * Fields are found by their label text; performTextReplacement overwrites whatever each field
     * holds.
     */
    private fun addAgentThroughDialog(mobile: String) {
        rule.onNodeWithText("Add Agent").performClick()
        listOf("Name" to "Ravi Kumar", "Mobile" to mobile, "Password" to "pass1", "Address" to "Patna")
            .forEach { (label, v) -> rule.onNodeWithText(label).performTextReplacement(v) }
        rule.onNodeWithText("Save").performClick()
    }

    @Test fun addAgentThenDuplicateMobileIsRefused() {
        launch()
        addAgentThroughDialog("9811100001")
        // The list row shows "name (ROLE)", and the address entered in the dialog reaches the
        // database unchanged.
        rule.onNodeWithText("Ravi Kumar (AGENT)").assertExists()
        assertEquals("Patna", db.getAgentByMobile("9811100001")!!.address)

        addAgentThroughDialog("9811100001")
        // The second save with the same mobile is refused with a toast, and the count of matching
        // agents stays at one.
        assertEquals("Ye mobile number pehle se registered hai!", ShadowToast.getTextOfLatestToast())
        assertEquals(1, db.getAllAgents().count { it.mobile == "9811100001" })
    }

    @Test fun plus30DaysMovesExpiry() {
        db.insertAgent(Agent(name = "Renew", mobile = "9811100002", password = "p", address = "a"))
        val before = db.getAgentByMobile("9811100002")!!.expiryDate
        launch()
        rule.onAllNodesWithText("+30 Days").onFirst().performClick()
        // 30 × 86,400,000 = 2,592,000,000 ms, so expiry must move by exactly 30 whole days from
        // its previous value.
        assertEquals(30L * 86_400_000L, db.getAgentByMobile("9811100002")!!.expiryDate - before)
    }

    @Test fun deleteAfterConfirmRemovesAgent() {
        db.insertAgent(Agent(name = "Gone", mobile = "9811100003", password = "p", address = "a"))
        launch()
        rule.onAllNodesWithText("Delete").onFirst().performClick()
        rule.onNodeWithText("Yes, Delete").performClick()
        assertNull(db.getAgentByMobile("9811100003"))
        rule.onNodeWithText("Gone (AGENT)").assertDoesNotExist()
    }

    @Test fun savedChatSettingsAreWhatAgentChatScreenShows() {
        launch()
        rule.onNodeWithText("Settings").performClick()
        // The first toggleable node is the Chat Enabled switch; one click turns it off.
        rule.onAllNodes(isToggleable()).onFirst().performClick() // Chat Enabled -> off
        rule.onNodeWithText("Start Time (HH:mm)").performTextReplacement("09:30")
        rule.onNodeWithText("Off Message").performTextReplacement("Aaj chat band hai")
        rule.onNodeWithText("Save Chat Settings").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals("Chat Settings Save Ho Gayi!", ShadowToast.getTextOfLatestToast())
        // The panel is closed before the agent screen starts; the new scenario replaces it so
        // @After closes the agent screen.
        scenario!!.close()

        UserSession(ctx).saveSession("9811100005", "Agent", "AGENT")
        scenario = ActivityScenario.launch(AgentChatActivity::class.java)
        // "Closed" comes from the disabled switch and 09:30 from the edited start time; 19:00 is
        // the end time this test left unedited.
        rule.onNodeWithText("Closed | 09:30 - 19:00").assertExists()
        rule.onNodeWithText("Aaj chat band hai").assertExists()
    }

    @Test fun savedRechargeApiIsWhatFetchApiConfigReturns() {
        launch()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("API URL Template").performScrollTo().performTextReplacement("http://127.0.0.1/r?u={key}&p={pass}")
        rule.onNodeWithText("API Key").performScrollTo().performTextReplacement("K1")
        rule.onNodeWithText("API Password").performScrollTo().performTextReplacement("P1")
        rule.onNodeWithText("Save Recharge API").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals("Acme Topup API Settings Saved!", ShadowToast.getTextOfLatestToast())
        var fetched: RechargeApiConfig? = null
        // The config comes back through a callback; waitForIdle lets it arrive before the
        // comparison.
        RechargeRepository(ctx).fetchApiConfig { fetched = it }
        rule.waitForIdle()
        assertEquals(RechargeApiConfig("http://127.0.0.1/r?u={key}&p={pass}", "K1", "P1"), fetched)
    }

    @Test fun agentMobileExtraOpensThatChatAndBackClosesIt() {
        launch("9811100004")
        rule.onNodeWithText("Chat: 9811100004").assertExists()
        // Back leaves the chat and returns to the panel instead of finishing the activity.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Admin Panel").assertExists()
        rule.onNodeWithText("Chat: 9811100004").assertDoesNotExist()
    }
}
