/*
 * Covers MainScreen's tabs, the AGENT account page, changing the password and editing the profile.
 * The tests drive the UI and read started intents from the application's queue. Some tabs start
 * other activities and are checked with clickOpens. Others change the content in place and are
 * checked by their text. The password test checks the stored hash, logs out, and logs back in with
 * the new password. The profile test reopens ProfileEditActivity from its recorded intent to check
 * that saved values are read back.
 */
package com.selrinex.home

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selrinex.AddBalanceActivity
import com.selrinex.AgentChatActivity
import com.selrinex.AiSettingsActivity
import com.selrinex.BillingActivity
import com.selrinex.LoginActivity
import com.selrinex.MyApp
import com.selrinex.ProfileEditActivity
import com.selrinex.SmsHistoryActivity
import com.selrinex.SplashActivity
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.recharge.RechargeActivity
import com.selrinex.util.UserSession
import com.selrinex.v2.AddWalletBalanceActivity
import com.selrinex.v2.RenewalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** MainScreen's tabs, the AGENT account page, change password and profile. */
@RunWith(RobolectricTestRunner::class)
class HomeTabsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyApp>()

    /**
     * This taps the text and then removes the next started intent. It fails if nothing started or
     * if a different activity started, and it returns the intent so its extras can be checked.
     */
    private fun clickOpens(text: String, activity: Class<*>): Intent {
        compose.tap(text)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(activity.name, next?.component?.className)
        return next
    }

    @Test
    fun eachTabOpensWhatItNames() {
        launchMain("9822200011", wallet = 250.0).use {
            clickOpens("BILL", BillingActivity::class.java)
            clickOpens("RECHARGE", RechargeActivity::class.java)
            clickOpens("HISTORY", SmsHistoryActivity::class.java)
            clickOpens("AI", AiSettingsActivity::class.java)
            // API, STOCK and PASSWORD change the content in place, so they are checked by
            // on-screen text rather than by intents.
            compose.tap("API")
            compose.onNodeWithText("API ADD").assertExists()
            compose.tap("STOCK")
            compose.onNodeWithText("Products (0)").assertExists()
            compose.tap("PASSWORD")
            compose.onNodeWithText("Confirm Password").assertExists()
            // Back leaves the password page before the AGENT tab is used.
            compose.onNodeWithContentDescription("Back").performClick()

            compose.tap("AGENT")
            // The wallet value passed to launchMain shows here with one decimal place.
            compose.onNodeWithText("Wallet Balance: ₹250.0").assertExists()
            compose.onNodeWithText("Plan: 5 Days Left").assertExists()
            // The renewal intent carries the agent's mobile and the shop name that launchMain
            // used.
            val renew = clickOpens("Renew Plan", RenewalActivity::class.java)
            assertEquals("9822200011", renew.getStringExtra("agent_mobile"))
            assertEquals("Home Shop", renew.getStringExtra("agent_name"))
            clickOpens("Add Wallet Balance", AddWalletBalanceActivity::class.java)
            clickOpens("Balance Request Chat", AddBalanceActivity::class.java)
            clickOpens("Support Chat", AgentChatActivity::class.java)
            clickOpens("Edit Profile", ProfileEditActivity::class.java)
        }
    }

    @Test
    fun changedPasswordLogsInAndMismatchIsRefused() {
        val m = "9822200012"
        launchMain(m).use {
            compose.onNodeWithContentDescription("Change Password").performClick()
            // Mismatched entries first: the stored hash still matches the old password "old1".
            compose.fill("New Password", "new9")
            compose.fill("Confirm Password", "new8")
            compose.onNodeWithText("Update Password").performClick()
            assertEquals("Password match nahi hua", ShadowToast.getTextOfLatestToast())
            assertTrue(DatabaseHelper.passwordMatches("old1", DatabaseHelper(app).getAgentByMobile(m)!!.password))
            // Only Confirm Password is retyped, and New Password keeps "new9".
            compose.fill("Confirm Password", "new9")
            compose.onNodeWithText("Update Password").performClick()
            assertEquals("Password Change Ho Gaya!", ShadowToast.getTextOfLatestToast())
            // The stored value does not contain the new password as plain text.
            assertFalse(DatabaseHelper(app).getAgentByMobile(m)!!.password.contains("new9"))

            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithContentDescription("Logout").performClick()
            assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        }
        // Logging out also cleared the session, which is checked after the scenario closes.
        assertFalse(UserSession(app).isLoggedIn())
        ActivityScenario.launch(LoginActivity::class.java).use {
            compose.fill("Mobile Number", m)
            compose.fill("Password", "new9")
            compose.onNodeWithText("Login").performClick()
            // Reaching SplashActivity shows that the new password matches the stored hash.
            assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun profileSaveIsReadBackAndBlankShopNameSavesNothing() {
        // use returns the Edit Profile intent, so the screen can be relaunched directly twice.
        val intent = launchMain("9822200013").use {
            compose.tap("AGENT")
            clickOpens("Edit Profile", ProfileEditActivity::class.java)
        }
        ActivityScenario.launch<ProfileEditActivity>(intent).use {
            compose.onNodeWithText("Home Shop").assertExists() // owner name falls back to the user name
            // Saving with a blank shop name shows a toast and leaves the session's shop name
            // empty.
            compose.tap("Save Profile")
            assertEquals("Shop Name zaroori hai", ShadowToast.getTextOfLatestToast())
            assertEquals("", UserSession(app).getShopName())

            compose.fill("Shop Name *", "Sharma Mobile")
            compose.fill("Pin Code", "110001")
            compose.tap("Save Profile")
            // A valid save finishes the activity.
            it.onActivity { a -> assertTrue(a.isFinishing) }
        }
        // A fresh launch reads back the saved shop name and pin code.
        ActivityScenario.launch<ProfileEditActivity>(intent).use {
            compose.onNodeWithText("Sharma Mobile").assertExists()
            compose.onNodeWithText("110001").assertExists()
        }
    }
}
