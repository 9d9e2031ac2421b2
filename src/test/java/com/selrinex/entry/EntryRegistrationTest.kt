/*
 * Drives RegistrationScreen inside SelfRegisterActivity. A valid form stores an AGENT row whose
 * password is a salted hash. The same hash goes to the agents/<mobile> cloud document, and the
 * activity finishes. Mismatched passwords are refused. So is a mobile that already has a local row
 * or a cloud document. A refused registration writes no local row and leaves an existing cloud
 * document as it was.
 */
package com.selrinex.entry

import android.app.Activity
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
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

    /**
     * Every field is found by its label; the same name and address are used each time.
     */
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
            // The activity is captured so the test can later check that it finishes after success.
            scenario.onActivity { activity = it }
            fill("9811100005", "pw1", "pw1")
            // performScrollTo brings Register into view before the click.
            compose.onNodeWithText("Register").performScrollTo().performClick()
            // Waiting for idle lets the save finish before the toast and database are read.
            compose.waitForIdle()
            assertEquals("Registration Successful!", ShadowToast.getTextOfLatestToast())
            val agent = DatabaseHelper(app).getAgentByMobile("9811100005")!!
            assertEquals("Ravi Mobiles", agent.name)
            assertEquals("AGENT", agent.role)
            assertTrue(activity.isFinishing)
            // only a salted hash is stored, locally and in the cloud document, and it logs in
            assertFalse(agent.password.contains("pw1"))
            assertTrue(DatabaseHelper.passwordMatches("pw1", agent.password))
            // The cloud document holds exactly the same hash string as the local row.
            assertEquals(agent.password, FirebaseFirestore.getInstance().collection("agents").document("9811100005").get().result.getString("password"))
        }
    }

    @Test
    fun refusesMismatchedPasswordsAndDuplicateMobile() {
        ActivityScenario.launch(SelfRegisterActivity::class.java).use {
            fill("9811100006", "pw1", "pw2")
            compose.onNodeWithText("Register").performScrollTo().performClick()
            assertEquals("Password and Confirm Password do not match!", ShadowToast.getTextOfLatestToast())
            assertNull(DatabaseHelper(app).getAgentByMobile("9811100006"))

            // The mobile field is found by the number typed into it, cleared, and then filled with
            // the seeded admin's mobile.
            compose.onNodeWithText("9811100006").performTextClearance()
            compose.onNodeWithText("Mobile Number").performTextInput("9000000001")
            // Confirm Password is reset to pw1 so the mismatch check passes and only the duplicate
            // check can refuse.
            compose.onNodeWithText("Confirm Password").performTextClearance()
            compose.onNodeWithText("Confirm Password").performTextInput("pw1")
            compose.onNodeWithText("Register").performScrollTo().performClick()
            assertEquals("Ye Mobile Number pehle se registered hai!", ShadowToast.getTextOfLatestToast())
            // The existing row keeps the name "Admin", so the refused registration overwrote
            // nothing.
            assertEquals("Admin", DatabaseHelper(app).getAgentByMobile("9000000001")!!.name)
        }
    }

    @Test
    fun mobileRegisteredOnAnotherDeviceKeepsItsCloudDocument() {
        val cloud = FirebaseFirestore.getInstance().collection("agents").document("9811100007")
        // A cloud document with no matching local row stands for an account made on another
        // device.
        cloud.set(mapOf("name" to "Other Shop", "password" to "theirs", "walletBalance" to 250.0))
        ActivityScenario.launch(SelfRegisterActivity::class.java).use {
            fill("9811100007", "pw1", "pw1")
            compose.onNodeWithText("Register").performScrollTo().performClick()
            compose.waitForIdle()
            assertEquals("Ye Mobile Number pehle se registered hai!", ShadowToast.getTextOfLatestToast())
        }
        // No local row is created, and the cloud name, password and wallet balance keep their
        // earlier values.
        assertNull(DatabaseHelper(app).getAgentByMobile("9811100007"))
        val doc = cloud.get().result
        assertEquals(listOf("Other Shop", "theirs", 250.0), listOf(doc.getString("name"), doc.getString("password"), doc.getDouble("walletBalance")))
    }
}
