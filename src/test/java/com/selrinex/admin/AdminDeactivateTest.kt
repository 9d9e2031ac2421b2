/*
 * Robolectric tests of how admin changes reach agents through the local database. The first test
 * deactivates an agent from the admin panel, checks the row now offers Activate and the stored
 * agent is inactive, then signs in as that agent and expects the splash to route to
 * SubscriptionActivity. The second test checks that a wallet balance written through updateAgent
 * is the one getAgentWalletBalance returns.
 */
package com.selrinex.admin

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selrinex.AdminPanelActivity
import com.selrinex.SplashActivity
import com.selrinex.SubscriptionActivity
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.Agent
import com.selrinex.util.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Panel and splash both through ActivityScenario (no buildActivity next to the compose rule). */
@RunWith(RobolectricTestRunner::class)
class AdminDeactivateTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun deactivatedAgentIsSentToSubscriptionBySplash() {
        val db = DatabaseHelper(ctx)
        db.insertAgent(Agent(name = "Off", mobile = "9811100006", password = "p", address = "a"))
        UserSession(ctx).saveSession("9000000001", "Admin", "ADMIN")
        ActivityScenario.launch(AdminPanelActivity::class.java).use {
            // With one agent inserted, the first Deactivate button is that agent's; the button
            // label flipping to Activate confirms the UI refreshed.
            rule.onAllNodesWithText("Deactivate").onFirst().performClick()
            rule.onAllNodesWithText("Activate").onFirst().assertExists()
        }
        assertFalse(db.getAgentByMobile("9811100006")!!.isActive)

        UserSession(ctx).saveSession("9811100006", "Off", "AGENT")
        val app = ctx as Application
        // Clears intents left over from the panel, so only activities started by the splash remain
        // queued.
        shadowOf(app).clearNextStartedActivities()
        ActivityScenario.launch(SplashActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        // Drains every queued started intent and keeps the last; last() throws if the splash
        // started nothing.
        val next = generateSequence { shadowOf(app).nextStartedActivity }.last()
        assertEquals(SubscriptionActivity::class.java.name, next.component!!.className)
    }

    @Test fun walletEditedThroughUpdateAgentIsTheBalanceRead() {
        val db = DatabaseHelper(ctx)
        db.insertAgent(Agent(name = "W", mobile = "9811100008", password = "p", address = "a", walletBalance = 100.0))
        db.updateAgent(db.getAgentByMobile("9811100008")!!.copy(walletBalance = 40.0))
        // The 0.001 delta allows for double rounding; 100.0 edited to 40.0 must read back as 40.0.
        assertEquals(40.0, db.getAgentWalletBalance("9811100008"), 0.001)
    }
}
