/*
 * Checks where login leads. Each check runs in two stages. First LoginActivity is driven through
 * its compose fields and closed. Then the SplashActivity intent it started is launched, the main
 * looper runs past the splash delay, and the next started activity is returned. The admin lands on
 * the admin panel, an agent with a valid plan lands on MainActivity with a days-left toast, and an
 * expired agent lands on the lock screen. Bad input starts nothing and leaves no session.
 */
package com.selrinex.entry

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selrinex.*
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.Agent
import com.selrinex.util.UserSession
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Login through LoginActivity, then SplashActivity's routing decides where the user lands. */
@RunWith(RobolectricTestRunner::class)
class EntryLoginTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyApp>()
    private val day = 86_400_000L

    /**
     * Fields are found by their label text, so the labels have to match the screen exactly.
     */
    private fun typeAndLogin(mobile: String, pass: String) {
        compose.onNodeWithText("Mobile Number").performTextInput(mobile)
        compose.onNodeWithText("Password").performTextInput(pass)
        compose.onNodeWithText("Login").performClick()
    }

    /**
     * The login scenario is closed before the splash intent is taken, and launching that same
     * intent keeps any extras it carries.
     */
    private fun loginAndRoute(mobile: String, pass: String): Intent {
        ActivityScenario.launch(LoginActivity::class.java).use { typeAndLogin(mobile, pass) }
        val splash = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splash.component?.className)
        ActivityScenario.launch<Activity>(splash).use {
            // 1300 ms runs the splash screen's delayed routing; the result is read before the
            // splash scenario closes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
            return shadowOf(app).nextStartedActivity
        }
    }

    private fun addAgent(mobile: String, expiry: Long) =
        DatabaseHelper(app).insertAgent(Agent(name = "Shop $mobile", mobile = mobile, password = "pw1", address = "Patna", expiryDate = expiry))

    @Test
    fun seededAdminLandsOnAdminPanel() {
        val next = loginAndRoute("9000000001", "ADMIN_PASSWORD")
        assertEquals(AdminPanelActivity::class.java.name, next.component?.className)
        // The seeded admin's stored password does not contain the plain text that logs in.
        assertFalse(DatabaseHelper(app).getAgentByMobile("9000000001")!!.password.contains("ADMIN_PASSWORD"))
    }

    @Test
    fun agentWithValidPlanLandsOnMain() {
        // 10 days and 1 hour of plan; the toast expects "10 Days Left", which is the count rounded
        // down.
        addAgent("9811100001", System.currentTimeMillis() + 10 * day + 3_600_000L)
        val next = loginAndRoute("9811100001", "pw1")
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("Trial/Plan: 10 Days Left", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun expiredAgentLandsOnSubscriptionLock() {
        // An expiry one second in the past counts as expired.
        addAgent("9811100002", System.currentTimeMillis() - 1000L)
        val next = loginAndRoute("9811100002", "pw1")
        assertEquals(SubscriptionActivity::class.java.name, next.component?.className)
        assertEquals("9811100002", next.getStringExtra("AGENT_MOBILE"))
    }

    @Test
    fun blankFieldOrWrongPasswordStaysOnLogin() {
        ActivityScenario.launch(LoginActivity::class.java).use {
            // Tapping Login with both fields empty gives the blank-field toast.
            compose.onNodeWithText("Login").performClick()
            assertEquals("Mobile aur Password dono bharein", ShadowToast.getTextOfLatestToast())
            typeAndLogin("9000000001", "wrong")
            assertEquals("Galat Mobile Number ya Password!", ShadowToast.getTextOfLatestToast())
            // After both failed tries no activity started and no session was saved; only the
            // register link starts something.
            assertNull(shadowOf(app).nextStartedActivity)
            assertFalse(UserSession(app).isLoggedIn())
            compose.onNodeWithText("Naya account? Register karein").performClick()
            assertEquals(SelfRegisterActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        }
    }
}
