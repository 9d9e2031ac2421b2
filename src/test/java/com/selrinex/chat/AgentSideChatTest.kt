/*
 * Tests the agent side of the admin chat as AddBalanceActivity opens it, against Firestore. A
 * RuleChain saves an AGENT session before the compose rule starts the activity. The test checks
 * that whitespace-only input writes nothing. It checks that a real message is stored as AGENT with
 * its id field equal to the document id, and that the chat document gets unreadAdmin and
 * lastMessage. The message must also show on screen, and Back must finish the activity. Firestore
 * results are read with .result directly after waitForIdle, so those tasks must be complete by
 * then.
 */
package com.selrinex.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import com.selrinex.AddBalanceActivity
import com.selrinex.util.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement

/** AgentAdminChatScreen on the agent's side, as AddBalanceActivity opens it. */
@RunWith(AndroidJUnit4::class)
class AgentSideChatTest {
    private val agent = "9876500022"
    private val compose = createAndroidComposeRule<AddBalanceActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                UserSession(ApplicationProvider.getApplicationContext()).saveSession(agent, "Shyam", "AGENT")
                base.evaluate()
            }
        }
    }).around(compose)

    @Test
    fun emptyMessageWritesNothingTextIsSentAsAgentAndBackCloses() {
        val chat = FirebaseFirestore.getInstance().collection("chats").document(agent)
        val input = compose.onNode(hasSetTextAction())
        val send = compose.onNodeWithContentDescription("Send")

        // Three spaces trim to empty, so the send returns before any write.
        input.performTextInput("   ")
        send.performClick()
        compose.waitForIdle()
        assertEquals(0, chat.collection("messages").get().result.size())
        // The chat document is not created either, because its fields are merged only after a
        // message write succeeds.
        assertFalse(chat.get().result.exists())

        // The blank text was not cleared, so the field now holds the three spaces followed by this
        // text, which trims back to "Bill print nahi ho raha".
        input.performTextInput("Bill print nahi ho raha")
        send.performClick()
        compose.waitForIdle()
        val msg = chat.collection("messages").get().result.documents.single()
        assertEquals("AGENT", msg.getString("sender"))
        assertEquals("Bill print nahi ho raha", msg.getString("text"))
        assertEquals(msg.id, msg.getString("id"))
        // unreadAdmin is true because the sender is the agent.
        assertEquals(true, chat.get().result.getBoolean("unreadAdmin"))
        assertEquals("Bill print nahi ho raha", chat.get().result.getString("lastMessage"))
        // The text appears only after the snapshot listener delivers the new document to the list.
        compose.onNodeWithText("Bill print nahi ho raha").assertExists()

        compose.onNodeWithContentDescription("Back").performClick()
        assertTrue(compose.activity.isFinishing)
    }
}
