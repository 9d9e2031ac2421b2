/*
 * Shows one agent's Firestore chat thread live and lets the current side add to it. A snapshot
 * listener on chats/{agentMobile}/messages, ordered by time, replaces the whole message list on
 * every change, and a size-keyed effect then scrolls to the newest entry. Sending writes the
 * message document first. Only after that write succeeds does it clear the input and merge summary
 * fields into the parent chat document. isAdmin picks the sender tag, the bar title, the
 * placeholder and the unreadAdmin flag written with each send.
 */
package com.selrinex

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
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
import androidx.compose.runtime.DisposableEffect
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
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions

/**
 * Both sides of one agent's chat (chats/{agentMobile}/messages): the agent writes as AGENT, the
 * admin (isAdmin) as ADMIN.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentAdminChatScreen(agentMobile: String, isAdmin: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    // Stored as "sender" on each outgoing message and passed to ChatMessageItem as ownSender, so
    // each bubble can be told apart as this side's or the other side's.
    val mySender = if (isAdmin) "ADMIN" else "AGENT"
    // Replaced as a whole by the snapshot listener, never appended to; it stays empty until the
    // first snapshot arrives.
    var messageList by remember { mutableStateOf(listOf<ChatMessage>()) }
    var messageText by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Live messages; the listener is removed when the screen leaves
    DisposableEffect(agentMobile) {
        // Keyed on agentMobile, so a different mobile removes the old registration in onDispose
        // and attaches a fresh listener to the new thread.
        val registration = FirebaseFirestore.getInstance()
            .collection("chats").document(agentMobile).collection("messages")
            .orderBy("time", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) return@addSnapshotListener
                // Documents are mapped in query order, which is ascending "time", so the last item
                // is the newest message.
                messageList = snapshot.documents.map { doc -> chatMessageOf(doc) }
            }
        onDispose { registration.remove() }
    }

    // Keyed on the count, so it fires when messages are added or removed, not when a message
    // changes in place (for example "seen"). With 5 messages it scrolls to index 4.
    LaunchedEffect(messageList.size) {
        if (messageList.isNotEmpty()) listState.animateScrollToItem(messageList.size - 1)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (isAdmin) "Chat: $agentMobile" else "Admin Support Chat",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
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
        Column(modifier = Modifier.fillMaxSize().padding(pv).imePadding()) {
            // weight(1f) gives the list all height left above the input bar; imePadding on the
            // parent keeps the bar above the keyboard.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(Color(0xFFF5F5F5))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // No item keys are given, so rows are matched by position when the list is
                // replaced.
                items(messageList) { msg ->
                    ChatMessageItem(msg, ownSender = mySender)
                }
            }

            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = messageText,
                        onValueChange = { messageText = it },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(20.dp),
                        maxLines = 3,
                        placeholder = { Text(if (isAdmin) "Agent ko reply karein..." else "Admin ko message karein...") }
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // Trimmed blank input returns before any Firestore work. The message id is
                    // generated first so it can also be stored in the document's own "id" field.
                    // expireAt is time plus 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
                    // unreadAdmin is true when the agent sends and false when the admin sends.
                    IconButton(
                        onClick = {
                            val text = messageText.trim()
                            if (text.isEmpty()) return@IconButton

                            val db = FirebaseFirestore.getInstance()
                            val chatDoc = db.collection("chats").document(agentMobile)
                            val msgId = chatDoc.collection("messages").document().id
                            val ts = System.currentTimeMillis()
                            val payload = hashMapOf<String, Any>(
                                "id" to msgId,
                                "sender" to mySender,
                                "text" to text,
                                "time" to ts,
                                "seen" to false,
                                "expireAt" to ts + (30L * 24 * 60 * 60 * 1000)
                            )
                            val chatMeta = hashMapOf<String, Any>(
                                "agentMobile" to agentMobile,
                                "lastMessage" to text,
                                "lastTime" to ts,
                                "unreadAdmin" to !isAdmin
                            )
                            chatDoc.collection("messages").document(msgId).set(payload)
                                .addOnSuccessListener {
                                    // Cleared only after the message write succeeds, so on failure
                                    // the text stays in the field for another try and a toast
                                    // shows the error.
                                    messageText = ""
                                    // Merge updates only these four fields on the chat document
                                    // and leaves any others in place; the result of this write is
                                    // not observed.
                                    chatDoc.set(chatMeta, SetOptions.merge())
                                }
                                .addOnFailureListener { e ->
                                    Toast.makeText(context, "Error sending: ${e.message}", Toast.LENGTH_SHORT).show()
                                }
                        },
                        colors = IconButtonDefaults.iconButtonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = Color.White
                        )
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, "Send")
                    }
                }
            }
        }
    }
}
