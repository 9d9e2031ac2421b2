/*
 * Runs the admin side of the app: an activity that an "agentMobile" extra can point at one agent's
 * chat, and a tabbed screen for agents, wallet totals, chat and recharge settings, and payment
 * history. The activity keeps the chat target in a Compose state field. Both onCreate and
 * onNewIntent can set it, and the screen then recomposes into AgentAdminChatScreen; closing the
 * chat clears the field and the extra. Each tab reads DatabaseHelper directly and reads again
 * after each write it makes. SettingsTab loads from and saves to a Firestore settings document and
 * RechargeRepository.
 */
package com.selrinex

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.FirebaseFirestore
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.Agent
import com.selrinex.recharge.RechargeApiConfig
import com.selrinex.recharge.RechargeRepository
import com.selrinex.ui.theme.StockManagerTheme
import com.selrinex.util.RenewalManager
import com.selrinex.util.UserSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AdminPanelActivity : ComponentActivity() {

    /**
     * Kept as Compose state outside setContent so that onNewIntent, which runs outside
     * composition, can change which chat is open and the screen recomposes to show it. Null means
     * the tab view.
     */
    private val targetAgentMobileState = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // FCM Intent Data Check
        val mobileFromIntent = intent?.getStringExtra("agentMobile")
        // A missing or blank extra leaves the target as it is, which is null on first creation, so
        // a normal launch shows the tabs.
        if (!mobileFromIntent.isNullOrBlank()) {
            targetAgentMobileState.value = mobileFromIntent
        }

        setContent {
            StockManagerTheme {
                // Reading value here subscribes this content to the field, which is what lets the
                // update from onNewIntent take effect.
                val currentTarget = targetAgentMobileState.value

                AdminPanelScreen(
                    targetAgentMobile = currentTarget,
                    onClearOpenTarget = {
                        // Chat band hone par state reset karein taaki dobara accidentally trigger na ho
                        targetAgentMobileState.value = null
                        // The extra goes too, so a recreated activity doesn't open the chat again.
                        intent?.removeExtra("agentMobile")
                    }
                )
            }
        }
    }

    // Agar activity pehle se khuli hai aur naya intent aaye, toh ye function call hoga
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent) // Intent ko update karna zaroori hai naya data lene ke liye

        // Same rule as in onCreate: only a non-blank mobile replaces the target, so a new intent
        // without the extra keeps any chat already open.
        val mobile = intent.getStringExtra("agentMobile")
        if (!mobile.isNullOrBlank()) {
            targetAgentMobileState.value = mobile
        }
    }
}

/**
 * Shows either one agent's chat or the tab layout. targetAgentMobile comes from the activity, and
 * onClearOpenTarget asks the activity to drop it. Chats opened from the agent list are tracked
 * locally in chatAgentMobile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminPanelScreen(targetAgentMobile: String?, onClearOpenTarget: () -> Unit) {
    val context = LocalContext.current
    // Remembered so one helper serves every tab and every recomposition of this screen.
    val dbHelper = remember { DatabaseHelper(context) }
    var chatAgentMobile by remember { mutableStateOf<String?>(null) }
    // 0 is Agents, 1 Wallet, 2 Settings and 3 History, in the order of the titles in the tab row.
    // It is remembered above the early return, so the chosen tab is still selected after a chat
    // closes, while state inside the tabs themselves is dropped during the chat and starts fresh.
    var selectedTab by remember { mutableStateOf(0) }

    // A chat opened from a notification (targetAgentMobile) wins over one opened from the list.
    val openChat = targetAgentMobile ?: chatAgentMobile
    if (openChat != null) {
        // Back clears both sources, since either one alone would keep the chat open.
        AgentAdminChatScreen(agentMobile = openChat, isAdmin = true, onBack = {
            chatAgentMobile = null
            onClearOpenTarget()
        })
        // Returning here skips the Scaffold, so no tab content is composed while a chat is
        // showing.
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Admin Panel", fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = {
                        UserSession(context).clearSession()
                        context.startActivity(Intent(context, LoginActivity::class.java))
                        (context as? Activity)?.finish()
                    }) { Icon(Icons.AutoMirrored.Filled.Logout, "Logout") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        }
    ) { pv ->
        Column(Modifier.fillMaxSize().padding(pv)) {
            TabRow(selectedTabIndex = selectedTab) {
                listOf("Agents", "Wallet", "Settings", "History").forEachIndexed { i, title ->
                    Tab(selected = selectedTab == i, onClick = { selectedTab = i }, text = { Text(title) })
                }
            }
            // Any index other than 0, 1 or 2 falls to the History tab.
            when (selectedTab) {
                // Choosing Chat on an agent sets the local chat mobile, which the check above
                // turns into the chat screen on the next recomposition.
                0 -> AgentsTab(dbHelper) { chatAgentMobile = it }
                1 -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Read from the database on every recomposition of this tab. toInt drops the
                    // fraction, so 1499.75 shows as Rs 1499.
                    Text("Total Approved Collection: Rs ${dbHelper.getTotalApprovedWalletCollection().toInt()}", fontWeight = FontWeight.Bold)
                    Button(onClick = { context.startActivity(Intent(context, AdminWalletActivity::class.java)) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Wallet Requests")
                    }
                }
                2 -> SettingsTab()
                else -> HistoryTab(dbHelper)
            }
        }
    }
}

/**
 * Lists every agent with actions to extend the plan, toggle active, add wallet money, chat and
 * delete, plus dialogs to add an agent, top up a wallet and confirm a delete. The list is a
 * snapshot of getAllAgents. Nothing else updates it, so refresh reads it again after each write.
 */
@Composable
private fun AgentsTab(dbHelper: DatabaseHelper, onChat: (String) -> Unit) {
    val context = LocalContext.current
    // Loaded once when the tab enters composition. Changes made outside this tab are not seen
    // until refresh runs.
    var agents by remember { mutableStateOf(dbHelper.getAllAgents()) }
    var showAdd by remember { mutableStateOf(false) }
    // Non-null while the wallet dialog is open for that agent; deleteAgent works the same way for
    // the delete confirmation.
    var walletAgent by remember { mutableStateOf<Agent?>(null) }
    var deleteAgent by remember { mutableStateOf<Agent?>(null) }
    // Every action below calls this after writing, so the cards show the stored values and not the
    // copy the card was drawn from.
    val refresh = { agents = dbHelper.getAllAgents() }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Button(onClick = { showAdd = true }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Add Agent") }
        }
        // Agent ids are the item keys, so they must be unique in the list, because the lazy list
        // rejects duplicate keys.
        items(agents, key = { it.id }) { agent ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("${agent.name} (${agent.role})", fontWeight = FontWeight.Bold)
                    Text("Mobile: ${agent.mobile}", fontSize = 13.sp)
                    // Green for active and red for inactive. The wallet balance is cut to whole
                    // rupees by toInt.
                    Text(
                        "${if (agent.isActive) "Active" else "Inactive"} | ${agent.remainingDays} Days Left | Wallet: Rs ${agent.walletBalance.toInt()}",
                        fontSize = 13.sp,
                        color = if (agent.isActive) Color(0xFF2E7D32) else Color(0xFFC62828)
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(onClick = {
                            if (RenewalManager.addDays(context, agent.mobile)) {
                                Toast.makeText(context, "30 din add ho gaye!", Toast.LENGTH_SHORT).show()
                            }
                            refresh()
                        }) { Text("+30 Days") }
                        // Writes a copy of the listed agent with only isActive flipped; the other
                        // fields come from the snapshot shown on this card.
                        TextButton(onClick = {
                            dbHelper.updateAgent(agent.copy(isActive = !agent.isActive))
                            refresh()
                        }) { Text(if (agent.isActive) "Deactivate" else "Activate") }
                        TextButton(onClick = { walletAgent = agent }) { Text("+ Wallet") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(onClick = { onChat(agent.mobile) }) { Text("Chat") }
                        // Only opens the confirmation dialog below; the delete happens there.
                        TextButton(onClick = { deleteAgent = agent }) { Text("Delete", color = Color(0xFFC62828)) }
                    }
                }
            }
        }
    }

    // These fields are remembered inside the if, so they leave composition when the dialog closes
    // and each new dialog starts empty.
    if (showAdd) {
        var name by remember { mutableStateOf("") }
        var mobile by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var address by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAdd = false },
            title = { Text("New Agent") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(mobile, { mobile = it }, label = { Text("Mobile") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    OutlinedTextField(password, { password = it }, label = { Text("Password") }, singleLine = true)
                    OutlinedTextField(address, { address = it }, label = { Text("Address") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val m = mobile.trim()
                    if (name.isBlank() || m.isBlank() || password.isBlank() || address.isBlank()) {
                        // Reached when any of the four fields is blank or only spaces; the mobile
                        // is tested after trimming.
                        Toast.makeText(context, "Sabhi fields bharna zaroori hai", Toast.LENGTH_SHORT).show()
                    } else if (dbHelper.getAgentByMobile(m) != null) {
                        // The trimmed mobile is looked up first so that a number already stored is
                        // not inserted twice.
                        Toast.makeText(context, "Ye mobile number pehle se registered hai!", Toast.LENGTH_SHORT).show()
                    } else {
                        // All four values are trimmed before storing, and the other Agent fields
                        // take their constructor defaults.
                        dbHelper.insertAgent(Agent(name = name.trim(), mobile = m, password = password.trim(), address = address.trim()))
                        Toast.makeText(context, "Agent Add Ho Gaya!", Toast.LENGTH_SHORT).show()
                        // The dialog closes only after a successful insert. On either error above
                        // it stays open with the typed values.
                        showAdd = false
                        refresh()
                    }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { showAdd = false }) { Text("Cancel") } }
        )
    }

    // amount is remembered inside this block, so it resets each time the dialog closes and opens
    // again.
    walletAgent?.let { agent ->
        var amount by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { walletAgent = null },
            title = { Text("Wallet: ${agent.name}") },
            text = {
                OutlinedTextField(amount, { amount = it }, label = { Text("Amount") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            },
            confirmButton = {
                TextButton(onClick = {
                    val value = amount.trim().toDoubleOrNull()
                    if (value == null || value <= 0) {
                        Toast.makeText(context, "Sahi amount dalein", Toast.LENGTH_SHORT).show()
                    } else {
                        // The parsed amount goes to updateAgentWalletBalance with the agent's
                        // mobile. The toast then truncates it, so 12.5 reads as Rs 12.
                        dbHelper.updateAgentWalletBalance(agent.mobile, value)
                        Toast.makeText(context, "Rs ${value.toInt()} wallet me add ho gaye!", Toast.LENGTH_SHORT).show()
                        walletAgent = null
                        refresh()
                    }
                }) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = { walletAgent = null }) { Text("Cancel") } }
        )
    }

    // Nothing is deleted until the confirm button is pressed; dismissing or Cancel only clears
    // deleteAgent.
    deleteAgent?.let { agent ->
        AlertDialog(
            onDismissRequest = { deleteAgent = null },
            title = { Text("Delete Agent?") },
            text = { Text("${agent.name} (${agent.mobile}) ko delete karna hai?") },
            confirmButton = {
                TextButton(onClick = {
                    dbHelper.deleteAgent(agent.id)
                    Toast.makeText(context, "Agent Delete Ho Gaya!", Toast.LENGTH_SHORT).show()
                    deleteAgent = null
                    refresh()
                }) { Text("Yes, Delete") }
            },
            dismissButton = { TextButton(onClick = { deleteAgent = null }) { Text("Cancel") } }
        )
    }
}

/**
 * Edits two groups of settings: the chat hours and messages kept in Firestore at
 * app_settings/chatSettings, and the recharge API values kept by RechargeRepository. Both load
 * once when the tab is composed, and each is written only when its own Save button is pressed.
 */
@Composable
private fun SettingsTab() {
    val context = LocalContext.current
    val repo = remember { RechargeRepository(context) }
    var chat by remember { mutableStateOf(ChatSettings()) }
    var apiUrl by remember { mutableStateOf("") }
    var apiKey by remember { mutableStateOf("") }
    var apiPass by remember { mutableStateOf("") }
    // Remembered so that the load and the save below address the same document reference.
    val chatDoc = remember { FirebaseFirestore.getInstance().collection("app_settings").document("chatSettings") }

    // Keyed on Unit, so the loads run once each time the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // A one-time get, not a listener, so changes made elsewhere while this tab is open are not
        // shown. If the document does not exist, the ChatSettings defaults stay in the fields.
        chatDoc.get().addOnSuccessListener { doc ->
            if (doc.exists()) {
                // Same fields and defaults that AgentChatScreen reads.
                chat = ChatSettings(
                    chatEnabled = doc.getBoolean("chatEnabled") ?: true,
                    startTime = doc.getString("startTime") ?: "10:00",
                    endTime = doc.getString("endTime") ?: "19:00",
                    offMessage = doc.getString("offMessage") ?: ChatSettings().offMessage,
                    adminOffline = doc.getBoolean("adminOffline") ?: false,
                    autoReplyMessage = doc.getString("autoReplyMessage") ?: ChatSettings().autoReplyMessage
                )
            }
        }
        // The callback fills the three fields, which stay empty until it runs.
        repo.fetchApiConfig { config ->
            apiUrl = config.apiUrl
            apiKey = config.apiKey
            apiPass = config.apiPass
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Chat Settings", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Chat Enabled", Modifier.weight(1f))
            Switch(checked = chat.chatEnabled, onCheckedChange = { chat = chat.copy(chatEnabled = it) })
        }
        // The times are free text here. checkTiming in AgentChatActivity reads them as hour and
        // minute split on a colon, and falls back to its defaults for parts it cannot parse.
        OutlinedTextField(chat.startTime, { chat = chat.copy(startTime = it) }, label = { Text("Start Time (HH:mm)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(chat.endTime, { chat = chat.copy(endTime = it) }, label = { Text("End Time (HH:mm)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(chat.offMessage, { chat = chat.copy(offMessage = it) }, label = { Text("Off Message") }, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Admin Offline", Modifier.weight(1f))
            Switch(checked = chat.adminOffline, onCheckedChange = { chat = chat.copy(adminOffline = it) })
        }
        OutlinedTextField(chat.autoReplyMessage, { chat = chat.copy(autoReplyMessage = it) }, label = { Text("Auto Reply Message") }, modifier = Modifier.fillMaxWidth())
        // set replaces the whole document with these six fields. Only the two times are trimmed;
        // the message texts are saved as typed. Agent chat screens listen to this document, so a
        // successful save reaches them while they are open.
        Button(onClick = {
            val data = hashMapOf<String, Any>(
                "chatEnabled" to chat.chatEnabled,
                "startTime" to chat.startTime.trim(),
                "endTime" to chat.endTime.trim(),
                "offMessage" to chat.offMessage,
                "adminOffline" to chat.adminOffline,
                "autoReplyMessage" to chat.autoReplyMessage
            )
            chatDoc.set(data)
                .addOnSuccessListener { Toast.makeText(context, "Chat Settings Save Ho Gayi!", Toast.LENGTH_SHORT).show() }
                .addOnFailureListener { e -> Toast.makeText(context, "Save Failed: ${e.message}", Toast.LENGTH_SHORT).show() }
        }, modifier = Modifier.fillMaxWidth()) { Text("Save Chat Settings") }

        Text("Recharge API", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        OutlinedTextField(apiUrl, { apiUrl = it }, label = { Text("API URL Template") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(apiKey, { apiKey = it }, label = { Text("API Key") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(apiPass, { apiPass = it }, label = { Text("API Password") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The callback's first argument is ignored, and whatever message the repository passes
        // back is shown as a toast.
        Button(onClick = {
            repo.saveApiConfig(RechargeApiConfig(apiUrl, apiKey, apiPass)) { _, msg ->
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Save Recharge API") }

        OutlinedButton(onClick = { context.startActivity(Intent(context, AiSettingsActivity::class.java)) }, modifier = Modifier.fillMaxWidth()) {
            Text("AI Key Settings")
        }
    }
}

/**
 * Shows payment records and UPI records as two sections of one lazy list, each with a placeholder
 * line when it is empty.
 */
@Composable
private fun HistoryTab(dbHelper: DatabaseHelper) {
    // Both lists come from the database newest first (ORDER BY date DESC).
    val payments = remember { dbHelper.getAllPaymentHistory() }
    // Both lists are read once when the tab is composed, and switching to another tab and back
    // reads them again.
    val upis = remember { dbHelper.getAllUpiHistory() }
    // One formatter for the tab, giving day, short month, year and 12-hour time in the device
    // locale.
    val fmt = remember { SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()) }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { Text("Payment History", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)) }
        if (payments.isEmpty()) item { Text("Koi payment nahi hai", color = Color.Gray, fontSize = 13.sp) }
        // Keys carry a p or u prefix because ids from both tables share this one list, so payment
        // 5 and UPI record 5 become p5 and u5 and do not collide.
        items(payments, key = { "p" + it.id }) { p ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(10.dp)) {
                    Text("${p.agentName} | Rs ${p.amount} | ${p.status}", fontWeight = FontWeight.Medium)
                    // A null UPI reference shows as a dash.
                    Text("${p.type} | ${p.source} | Ref: ${p.upiRefId ?: "-"} | ${fmt.format(Date(p.date))}", fontSize = 12.sp, color = Color.Gray)
                }
            }
        }
        item { Text("UPI History", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)) }
        if (upis.isEmpty()) item { Text("Koi UPI SMS nahi hai", color = Color.Gray, fontSize = 13.sp) }
        items(upis, key = { "u" + it.id }) { u ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(10.dp)) {
                    // Unmatched records show only that word. Matched ones name the matched agent,
                    // or a dash when none is stored.
                    Text("Rs ${u.amount} | Ref: ${u.upiRefNo} | ${if (u.isMatched) "Matched: ${u.matchedAgent ?: "-"}" else "Unmatched"}", fontWeight = FontWeight.Medium)
                    // The sender is the name if present, else the UPI id, else a dash.
                    Text("${u.senderName ?: u.senderUpi ?: "-"} | ${fmt.format(Date(u.date))}", fontSize = 12.sp, color = Color.Gray)
                }
            }
        }
    }
}
