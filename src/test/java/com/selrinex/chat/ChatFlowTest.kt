/*
 * Drives the support chat end to end against Firestore, with the agent and admin screens taking
 * turns in one AgentChatActivity window. The rule chain saves an AGENT session before the activity
 * starts. settings() writes the chat settings document that controls hours and offline replies.
 * send() types into the only text field and taps Send. show() swaps new composable content into
 * the same activity. onRight() reads which side a bubble sits on. Each test calls settings()
 * before anything else, because the screens read that document.
 */
package com.selrinex.chat

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import com.selrinex.AgentAdminChatScreen
import com.selrinex.AgentChatActivity
import com.selrinex.AgentChatScreen
import com.selrinex.ui.theme.StockManagerTheme
import com.selrinex.util.UserSession
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement

/** Agent side through AgentChatActivity; the admin side swapped into the same window. */
@RunWith(AndroidJUnit4::class)
class ChatFlowTest {
    /**
     * This mobile is also the chat document id, so the session, the chat document and the admin
     * screen all point at one conversation.
     */
    private val agent = "9876500011"
    private val compose = createAndroidComposeRule<AgentChatActivity>()

    /**
     * The chain runs the session save outside the compose rule, so the agent is logged in before
     * the rule launches AgentChatActivity; two separate rules would have no fixed order.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                UserSession(ApplicationProvider.getApplicationContext()).saveSession(agent, "Ram", "AGENT")
                base.evaluate()
            }
        }
    }).around(compose)

    /**
     * A getter gives a fresh reference on each use; tests read it with get().result, which expects
     * the read task to have completed by then.
     */
    private val chat get() = FirebaseFirestore.getInstance().collection("chats").document(agent)

    /**
     * The defaults open chat from 00:00 to 23:59, so sending is allowed at nearly any minute; Map
     * plus puts extra pairs last, so a caller's startTime or endTime replaces the default.
     */
    private fun settings(vararg extra: Pair<String, Any>) {
        FirebaseFirestore.getInstance().collection("app_settings").document("chatSettings")
            .set(mapOf("startTime" to "00:00", "endTime" to "23:59") + extra)
        compose.waitForIdle()
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForIdle()
    }

    /**
     * setContent has to run on the main thread, and it replaces the whole screen, so the earlier
     * screen's state comes back only through Firestore.
     */
    private fun show(content: @Composable () -> Unit) {
        compose.runOnUiThread { compose.activity.setContent { StockManagerTheme { content() } } }
        compose.waitForIdle()
    }

    /**
     * A bubble counts as right-side when its centre is past half the root width; with a width of
     * 1080 the cut is 540, so a centre at 800 returns true.
     */
    private fun onRight(text: String): Boolean =
        compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.x >
            compose.onRoot().fetchSemanticsNode().size.width / 2f

    @Test
    fun agentMessageReachesAdminAndReplyComesBack() {
        settings()
        send("Stock kab aayega?")
        // The agent's message raises unreadAdmin on the chat document.
        assertEquals(true, chat.get().result.getBoolean("unreadAdmin"))

        show { AgentAdminChatScreen(agent, isAdmin = true) {} }
        // On the admin screen the agent's message sits on the left, the admin's own reply sits on
        // the right, and replying clears unreadAdmin.
        assertFalse(onRight("Stock kab aayega?"))
        send("Kal aayega")
        assertTrue(onRight("Kal aayega"))
        assertEquals(false, chat.get().result.getBoolean("unreadAdmin"))
        val reply = chat.collection("messages").get().result.documents.single { it.getString("text") == "Kal aayega" }
        assertEquals("ADMIN", reply.getString("sender"))

        // Back on the agent screen the sides swap: the admin reply is on the left and the agent's
        // own message is on the right.
        show { AgentChatScreen() }
        assertFalse(onRight("Kal aayega"))
        assertTrue(onRight("Stock kab aayega?"))
    }

    @Test
    fun adminOfflineSendsAutoReply() {
        settings("adminOffline" to true, "autoReplyMessage" to "Admin abhi offline hai")
        send("Recharge pending hai")
        compose.onNodeWithText("Admin abhi offline hai").assertIsDisplayed()
        assertFalse(onRight("Admin abhi offline hai"))
    }

    @Test
    fun outsideChatHoursSendingIsRefused() {
        // Minutes since midnight; at 14:30 this gives 870.
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        // m % 1440 wraps past midnight: 930 gives "15:30" and 1470 gives "00:30".
        fun hm(m: Int) = "%02d:%02d".format(m % 1440 / 60, m % 60)
        // The window opens one hour from now and closes two hours from now, so the current minute
        // is always outside it, even when the window wraps past midnight.
        settings("startTime" to hm(now + 60), "endTime" to hm(now + 120), "offMessage" to "Chat abhi band hai")
        compose.onNodeWithText("Chat abhi band hai").assertIsDisplayed()
        compose.onNodeWithContentDescription("Send").assertIsNotEnabled()
    }
}
