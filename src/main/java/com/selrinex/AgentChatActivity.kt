/*
 * Runs the agent's support chat with the admin on Firestore. Messages live under chats/<agent
 * mobile>/messages, and the open hours and offline reply come from app_settings/chatSettings.
 * AgentChatScreen attaches live listeners to both and uses checkTiming to decide whether chatting
 * is allowed now. On send it writes the message and merges a summary into the chat document. It
 * then asks a callable function to notify the admin, trims old messages and may add an automatic
 * admin reply. chatMessageOf turns stored documents into ChatMessage values and ChatMessageItem
 * draws them.
 */
package com.selrinex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import com.selrinex.ui.theme.StockManagerTheme
import com.selrinex.util.UserSession
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AgentChatActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            StockManagerTheme {
                AgentChatScreen()
            }
        }
    }
}

/**
 * Agent-side chat screen. Typing and sending need isAllowedTime and no send in progress, and the
 * send handler checks the timing once more before writing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentChatScreen() {
    val context = LocalContext.current
    val session = remember { UserSession(context) }

    // Resolve agent mobile, falling back to the user mobile
    val agentMobile = remember {
        // The logged-in mobile is preferred; when it is blank the stored user mobile is used.
        val m = session.getLoggedInMobile()
        if (m.isBlank()) session.getUserMobile() else m
    }

    var chatSettings by remember { mutableStateOf(ChatSettings()) }
    // Starts true so the input is usable before the first settings snapshot arrives. It is
    // recomputed only when a snapshot arrives, not as the clock moves.
    var isAllowedTime by remember { mutableStateOf(true) }
    var offTimeReason by remember { mutableStateOf("") }

    var messageList by remember { mutableStateOf(listOf<ChatMessage>()) }
    var messageText by remember { mutableStateOf("") }
    var isSending by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Listen for settings and messages
    LaunchedEffect(agentMobile) {
        // With no mobile there is no chat document to address, so no listeners are attached and
        // the list stays empty.
        if (agentMobile.isBlank()) return@LaunchedEffect
        val db = FirebaseFirestore.getInstance()

        // Live timing & settings listener
        db.collection("app_settings").document("chatSettings")
            .addSnapshotListener { doc, _ ->
                if (doc != null && doc.exists()) {
                    // A missing field falls back to the same value as the ChatSettings default.
                    val settings = ChatSettings(
                        chatEnabled = doc.getBoolean("chatEnabled") ?: true,
                        startTime = doc.getString("startTime") ?: "10:00",
                        endTime = doc.getString("endTime") ?: "19:00",
                        offMessage = doc.getString("offMessage") ?: "Chat band hai, subah 10 baje se 7 baje tak hi message karein",
                        adminOffline = doc.getBoolean("adminOffline") ?: false,
                        autoReplyMessage = doc.getString("autoReplyMessage") ?: "Admin offline hai, jaldi reply karenge"
                    )
                    chatSettings = settings
                    // Timing is judged here at snapshot time, and the banner and enabled state
                    // follow this result until the next snapshot.
                    val (allowed, reason) = checkTiming(settings)
                    isAllowedTime = allowed
                    offTimeReason = reason
                }
            }

        // Real-time message updates
        db.collection("chats").document(agentMobile).collection("messages")
            .orderBy("time", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener
                // An error returns early above, so a failed snapshot keeps the list already shown.
                // The query is ordered by time, so the list runs oldest first.
                if (snapshot != null) {
                    messageList = snapshot.documents.map { doc -> chatMessageOf(doc) }
                }
            }
    }

    // Auto-scroll when new messages or when keyboard opens
    val imeBottom = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
    // Keyed on the count and the keyboard inset, so it scrolls to the last index, the newest
    // message, when one arrives and again when the keyboard opens or changes height.
    LaunchedEffect(messageList.size, imeBottom) {
        if (messageList.isNotEmpty()) {
            listState.animateScrollToItem(messageList.size - 1)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Admin Support Chat", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(
                            if (isAllowedTime) "Online | Timing: ${chatSettings.startTime} - ${chatSettings.endTime}"
                            else "Closed | ${chatSettings.startTime} - ${chatSettings.endTime}",
                            color = if (isAllowedTime) Color(0xFFC8E6C9) else Color(0xFFFFCDD2),
                            fontSize = 11.sp
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { (context as? ComponentActivity)?.finish() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { pv ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pv)
                .imePadding()
        ) {
            // Out-of-hours banner
            if (!isAllowedTime) {
                // Shown whenever the last timing result was closed, with the reason checkTiming
                // returned.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFFFEBEE)
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Filled.Info, contentDescription = null, tint = Color(0xFFD32F2F))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(offTimeReason, color = Color(0xFFC62828), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }

            // Message list
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(Color(0xFFF5F5F5))
            ) {
                // The placeholder replaces the list entirely until at least one message exists.
                if (messageList.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Icon(Icons.Filled.QuestionAnswer, contentDescription = null, modifier = Modifier.size(48.dp), tint = Color.Gray)
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("Koi message nahi hai abhi tak.", color = Color.Gray, fontSize = 14.sp)
                        Text("Admin ko message bhein for support.", color = Color.Gray, fontSize = 12.sp)
                    }
                } else {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        items(messageList) { msg ->
                            ChatMessageItem(msg)
                        }
                    }
                }
            }

            // Input row
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Disabled outside the allowed hours and during a send, so no text can be
                    // typed while either holds.
                    OutlinedTextField(
                        value = messageText,
                        onValueChange = { messageText = it },
                        modifier = Modifier.weight(1f),
                        enabled = isAllowedTime && !isSending,
                        readOnly = false,
                        shape = RoundedCornerShape(20.dp),
                        maxLines = 3,
                        placeholder = { Text("Admin ko message karein...") }
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // The button also needs non-blank trimmed text, so the empty check inside the
                    // handler is a second guard.
                    IconButton(
                        onClick = {
                            val text = messageText.trim()
                            if (text.isEmpty()) return@IconButton

                            val (allowed, reason) = checkTiming(chatSettings)
                            if (!allowed) {
                                // The timing is checked again at send time because isAllowedTime
                                // only changes with settings snapshots. The toast shows the same
                                // reason the banner would.
                                Toast.makeText(context, reason, Toast.LENGTH_LONG).show()
                                return@IconButton
                            }

                            isSending = true
                            try {
                                // isSending, set just above, is cleared on success, on failure and
                                // in the catch. Until then it disables the field and the button so
                                // one message is not sent twice.
                                val db = FirebaseFirestore.getInstance()
                                // The id is made first so that the stored id field matches the
                                // document it is written to.
                                val msgId = db.collection("chats").document(agentMobile).collection("messages").document().id
                                val ts = System.currentTimeMillis()
                                // 30 days in milliseconds is 2,592,000,000, above the Int limit,
                                // so the 30L keeps the product a Long.
                                val expire = ts + (30L * 24 * 60 * 60 * 1000)

                                val payload = hashMapOf<String, Any>(
                                    "id" to msgId,
                                    "sender" to "AGENT",
                                    "text" to text,
                                    "time" to ts,
                                    "seen" to false,
                                    "expireAt" to expire
                                )
                                // Merged into the chat document after the message is stored, so
                                // fields it holds besides these four are kept; unreadAdmin flags
                                // the chat for the admin.
                                val chatMeta = hashMapOf<String, Any>(
                                    "agentMobile" to agentMobile,
                                    "lastMessage" to text,
                                    "lastTime" to ts,
                                    "unreadAdmin" to true
                                )
                                val chatDoc = db.collection("chats").document(agentMobile)
                                // Everything in the success listener runs only after the write
                                // succeeds. The typed text is cleared only then, so a failed send
                                // keeps it.
                                chatDoc.collection("messages").document(msgId).set(payload)
                                    .addOnSuccessListener {
                                        messageText = ""
                                        isSending = false
                                        // Update chat meta
                                        chatDoc.set(chatMeta, SetOptions.merge())
                                        // Notify admin
                                        val shopName = session.getShopName().ifBlank { session.getUserName().ifBlank { "Agent $agentMobile" } }
                                        // The name shown to the admin is the shop name, else the
                                        // user name, else "Agent" followed by the mobile.
                                        sendNotificationToAdmin(shopName, text, agentMobile)
                                        // Keep only the last 100 messages
                                        chatDoc.collection("messages").orderBy("time", Query.Direction.ASCENDING).get()
                                            .addOnSuccessListener { snap ->
                                                if (snap.size() > 100) {
                                                    // Messages come back oldest first, so deleting the
                                                    // first size minus 100 keeps the newest 100. With
                                                    // 103 stored, indexes 0, 1 and 2 are deleted.
                                                    val deleteCount = snap.size() - 100
                                                    for (i in 0 until deleteCount) {
                                                        snap.documents[i].reference.delete()
                                                    }
                                                }
                                            }
                                        // Auto-reply if admin offline
                                        if (chatSettings.adminOffline && chatSettings.autoReplyMessage.isNotBlank()) {
                                            // Added only when the current settings mark the admin
                                            // offline and a reply text is set.
                                            val replyId = db.collection("chats").document(agentMobile).collection("messages").document().id
                                            // Its time is at least 500 ms after the agent's
                                            // message, so the time-ordered listener places it
                                            // after that message.
                                            val replyPayload = hashMapOf<String, Any>(
                                                "id" to replyId,
                                                "sender" to "ADMIN",
                                                "text" to chatSettings.autoReplyMessage,
                                                "time" to System.currentTimeMillis() + 500,
                                                "seen" to false,
                                                "expireAt" to System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000)
                                            )
                                            chatDoc.collection("messages").document(replyId).set(replyPayload)
                                        }
                                    }
                                    .addOnFailureListener { e ->
                                        isSending = false
                                        // A rejected write keeps the typed text so it can be sent
                                        // again.
                                        Toast.makeText(context, "Error sending: ${e.message}", Toast.LENGTH_SHORT).show()
                                    }
                            } catch (e: Exception) {
                                // Catches exceptions thrown while building and starting the write,
                                // not failures the task reports later.
                                isSending = false
                                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                            }
                        },
                        enabled = isAllowedTime && messageText.trim().isNotEmpty() && !isSending,
                        colors = IconButtonDefaults.iconButtonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = Color.White,
                            disabledContainerColor = Color.LightGray
                        )
                    ) {
                        if (isSending) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White)
                        } else {
                            Icon(Icons.AutoMirrored.Filled.Send, "Send")
                        }
                    }
                }
            }
        }
    }
}

/**
 * One chat bubble: text and time. Messages from ownSender ("AGENT" on the agent's screens, "ADMIN"
 * on the admin's) sit on the right, the other party's on the left.
 */
@Composable
fun ChatMessageItem(msg: ChatMessage, ownSender: String = "AGENT") {
    val isOwn = msg.sender == ownSender
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 280.dp),
            shape = RoundedCornerShape(12.dp),
            color = if (isOwn) MaterialTheme.colorScheme.primary else Color.White,
            shadowElevation = 1.dp
        ) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(msg.text, color = if (isOwn) Color.White else Color.Black, fontSize = 14.sp)
                Text(
                    SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(msg.time)),
                    color = if (isOwn) Color(0xFFE0E0E0) else Color.Gray,
                    fontSize = 10.sp,
                    modifier = Modifier.align(Alignment.End)
                )
            }
        }
    }
}

/** One stored chat message, as both chat screens read it. */
internal fun chatMessageOf(doc: DocumentSnapshot): ChatMessage {
    // A missing time falls back to the moment of reading, and a missing expireAt to that time plus
    // 30 days. A missing sender counts as AGENT, which puts the bubble on the agent's side in
    // ChatMessageItem by default.
    val time = doc.getLong("time") ?: System.currentTimeMillis()
    return ChatMessage(
        id = doc.id,
        sender = doc.getString("sender") ?: "AGENT",
        text = doc.getString("text") ?: "",
        time = time,
        seen = doc.getBoolean("seen") ?: false,
        expireAt = doc.getLong("expireAt") ?: (time + 30L * 24 * 60 * 60 * 1000)
    )
}

/**
 * Returns whether sending is allowed now and, if not, the text to show. A disabled chat is closed
 * whatever the clock says. Otherwise the device's current minute of the day is compared with the
 * inclusive range from startTime to endTime: 14:35 gives 875, and 10:00 to 19:00 gives 600 to
 * 1140, so 19:00 is still open and 19:01 is not.
 */
private fun checkTiming(settings: ChatSettings): Pair<Boolean, String> {
    if (!settings.chatEnabled) return Pair(false, settings.offMessage.ifBlank { "Chat filhal band hai." })
    return try {
        val now = Calendar.getInstance()
        val currentMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val startParts = settings.startTime.split(":")
        // Each part parses on its own. An unreadable hour becomes 10, or 19 for the end, and a
        // missing or unreadable minute becomes 0, so "9" reads as 540.
        val startMinutes = (startParts.getOrNull(0)?.toIntOrNull() ?: 10) * 60 + (startParts.getOrNull(1)?.toIntOrNull() ?: 0)
        val endParts = settings.endTime.split(":")
        val endMinutes = (endParts.getOrNull(0)?.toIntOrNull() ?: 19) * 60 + (endParts.getOrNull(1)?.toIntOrNull() ?: 0)
        if (currentMinutes in startMinutes..endMinutes) {
            Pair(true, "")
        } else {
            // The configured off message wins. The text built from both times is used only when it
            // is blank.
            val msg = if (settings.offMessage.isNotBlank()) settings.offMessage
                      else "Chat band hai, subah ${settings.startTime} se ${settings.endTime} tak hi message karein"
            Pair(false, msg)
        }
    } catch (e: Exception) {
        // Any exception while parsing leaves chat open.
        Pair(true, "")
    }
}

/**
 * Reads the admin device token from admin_tokens/main_admin and passes it, with the title, message
 * text and agent mobile, to the callable function sendChatNotification. A missing or blank token
 * sends nothing, and a failed call is only logged.
 */
private fun sendNotificationToAdmin(agentShopName: String, messageText: String, agentMobile: String) {
    try {
        val db = FirebaseFirestore.getInstance()
        db.collection("admin_tokens").document("main_admin").get()
            .addOnSuccessListener { doc ->
                val adminToken = doc?.getString("token")
                if (!adminToken.isNullOrBlank()) {
                    // The same token is sent under both adminToken and to.
                    val data = hashMapOf<String, Any>(
                        "adminToken" to adminToken,
                        "to" to adminToken,
                        "title" to "New Message - $agentShopName",
                        "body" to messageText,
                        "agentMobile" to agentMobile
                    )
                    FirebaseFunctions.getInstance()
                        .getHttpsCallable("sendChatNotification")
                        .call(data)
                        .addOnSuccessListener { Log.d("AgentChat", "Notification triggered to Admin successfully") }
                        .addOnFailureListener { e -> Log.e("AgentChat", "Notification trigger failed: ${e.message}") }
                }
            }
    } catch (e: Exception) {
        // Only exceptions thrown while starting the read end up here.
        Log.e("AgentChat", "Error sending notification: ${e.message}")
    }
}
