/*
 * Calls the messaging service's callbacks directly on a Robolectric-built instance and checks what
 * they produce. A data message becomes exactly one notification whose tap intent opens the admin
 * panel on the sending agent's chat. A new token is written to admin_tokens/main_admin only while
 * the saved session role is ADMIN. No real push is delivered; each test calls onMessageReceived or
 * onNewToken itself.
 */
package com.selrinex.chat

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import com.selrinex.AdminPanelActivity
import com.selrinex.util.MyFirebaseMessagingService
import com.selrinex.util.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ChatPushTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * create() runs the service's onCreate, so its callbacks can be called like plain methods.
     */
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    @Test
    fun pushShowsNotificationThatOpensAgentChatInAdminPanel() {
        service.onMessageReceived(
            RemoteMessage.Builder("x").addData("title", "New Message - Ram Mobile")
                .addData("body", "Recharge fail hua").addData("agentMobile", "9876500033").build()
        )
        // single() fails if no notification was posted or if more than one was.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("New Message - Ram Mobile", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Recharge fail hua", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // savedIntent recovers the Intent wrapped inside the notification's PendingIntent.
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(AdminPanelActivity::class.java.name, intent.component?.className)
        assertEquals("9876500033", intent.getStringExtra("agentMobile"))
        // With single top, an admin panel already on top gets the intent instead of having a
        // second copy stacked on it.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
    }

    @Test
    fun newTokenIsStoredOnlyForAdmin() {
        val doc = FirebaseFirestore.getInstance().collection("admin_tokens").document("main_admin")
        UserSession(app).saveSession("9876500034", "Ram", "AGENT")
        service.onNewToken("agent-token")
        // The agent's token leaves the document missing, so the token read afterwards can only
        // come from the admin call.
        assertFalse(doc.get().result.exists())

        UserSession(app).saveSession("9000000001", "Admin", "ADMIN")
        service.onNewToken("admin-token")
        assertEquals("admin-token", doc.get().result.getString("token"))
    }
}
