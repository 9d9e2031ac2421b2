package com.selrinex.entry

import android.app.Activity
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selrinex.MyApp
import com.selrinex.SelfRegisterActivity
import com.selrinex.data.db.DatabaseHelper
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** RegistrationScreen as opened from the login link (SelfRegisterActivity). */
@RunWith(RobolectricTestRunner::class)
class EntryRegistrationTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyApp>()

    private fun fill(mobile: String, pass: String, confirm: String) {
        compose.onNodeWithText("Name").performTextInput("Ravi Mobiles")
        compose.onNodeWithText("Mobile Number").performTextInput(mobile)
        compose.onNodeWithText("Password").performTextInput(pass)
        compose.onNodeWithText("Confirm Password").performTextInput(confirm)
        compose.onNodeWithText("Address").performTextInput("Gaya")
    }

    @Test
    fun registerAddsAgentRow() {
        ActivityScenario.launch(SelfRegisterActivity::class.java).use { scenario ->
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            fill("9811100005", "pw1", "pw1")
            compose.onNodeWithText("Register").performScrollTo().performClick()
            assertEquals("Registration Successful!", ShadowToast.getTextOfLatestToast())
            val agent = DatabaseHelper(app).getAgentByMobile("9811100005")!!
            assertEquals("Ravi Mobiles", agent.name)
            assertEquals("AGENT", agent.role)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun refusesMismatchedPasswordsAndDuplicateMobile() {
        ActivityScenario.launch(SelfRegisterActivity::class.java).use {
            fill("9811100006", "pw1", "pw2")
            compose.onNodeWithText("Register").performScrollTo().performClick()
            assertEquals("Password and Confirm Password do not match!", ShadowToast.getTextOfLatestToast())
            assertNull(DatabaseHelper(app).getAgentByMobile("9811100006"))

            compose.onNodeWithText("9811100006").performTextClearance()
            compose.onNodeWithText("Mobile Number").performTextInput("9000000001")
            compose.onNodeWithText("Confirm Password").performTextClearance()
            compose.onNodeWithText("Confirm Password").performTextInput("pw1")
            compose.onNodeWithText("Register").performScrollTo().performClick()
            assertEquals("Ye Mobile Number pehle se registered hai!", ShadowToast.getTextOfLatestToast())
            assertEquals("Admin", DatabaseHelper(app).getAgentByMobile("9000000001")!!.name)
        }
    }
}
