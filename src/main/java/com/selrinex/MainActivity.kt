/*
 * Runs the agent dashboard. MainActivity starts a one-time sync and an auto-renewal check for the
 * session mobile before showing MainScreen. MainScreen switches between the home, API settings,
 * account and password screens on a string tab value. The account screen shows the agent's stored
 * name, wallet balance and days left, and launches the renewal, wallet, chat and profile
 * activities. The password screen writes a new password for the session mobile.
 */
package com.selrinex

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.recharge.RechargeActivity
import com.selrinex.ui.theme.StockManagerTheme
import com.selrinex.util.RenewalManager
import com.selrinex.util.SyncWorker
import com.selrinex.util.UserSession
import com.selrinex.v2.AddWalletBalanceActivity
import com.selrinex.v2.HomeScreen
import com.selrinex.v2.RenewalActivity
import com.selrora.v2.ApiSettingsScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        try {
            // Wrapped so that a failure to schedule the sync does not stop the dashboard from
            // opening.
            SyncWorker.triggerOneTimeSync(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Agent Dashboard load hote hi Auto-Renewal Check perform karein
        val session = UserSession(this)
        // Runs on every creation of this activity, before the content is set.
        RenewalManager.checkAutoRenewal(this, session.getUserMobile())

        setContent {
            StockManagerTheme {
                MainScreen()
            }
        }
    }
}

/**
 * The agent's main screen. STOCK and API draw their own tab row and hand every tab to
 * onNavigateTab; BILL and RECHARGE open their activities, the other tabs are shown here.
 */
@Composable
fun MainScreen() {
    val context = LocalContext.current
    // Plain remember, so the selection goes back to STOCK when the activity is recreated.
    var selectedTab by remember { mutableStateOf("STOCK") }

    // Clears the session before opening login and finishing. Otherwise LoginActivity would find a
    // session and route straight back.
    val onLogout: () -> Unit = {
        UserSession(context).clearSession()
        context.startActivity(Intent(context, LoginActivity::class.java))
        (context as? ComponentActivity)?.finish()
    }
    // BILL and RECHARGE open activities and leave selectedTab as it was, so back returns to the
    // same tab; any other name becomes the selected tab.
    val onNavigateTab: (String) -> Unit = { tab ->
        when (tab) {
            "BILL" -> context.startActivity(Intent(context, BillingActivity::class.java))
            "RECHARGE" -> context.startActivity(Intent(context, RechargeActivity::class.java))
            else -> selectedTab = tab
        }
    }

    // Any name not listed, STOCK included, falls to HomeScreen.
    when (selectedTab) {
        "API" -> ApiSettingsScreen(onNavigateTab = onNavigateTab, onLogout = onLogout)
        "AGENT" -> AgentAccountScreen(onBack = { selectedTab = "STOCK" })
        "PASSWORD" -> ChangePasswordScreen(onBack = { selectedTab = "STOCK" })
        else -> HomeScreen(onNavigateTab = onNavigateTab, onLogout = onLogout)
    }
}

@Composable
private fun AgentAccountScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val session = remember { UserSession(context) }
    val dbHelper = remember { DatabaseHelper(context) }
    val mobile = session.getUserMobile()
    // Keyed on mobile, so the agent and the balance below are read once per mobile while this
    // screen stays composed.
    val agent = remember(mobile) { dbHelper.getAgentByMobile(mobile) }
    // Falls back to the session name when no agent row exists for the mobile.
    val agentName = agent?.name ?: session.getUserName()
    val walletBalance = remember(mobile) { dbHelper.getAgentWalletBalance(mobile) }
    // With no agent row, 0 is passed as the expiry.
    val daysLeft = RenewalManager.getDaysLeft(agent?.expiryDate ?: 0L)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Agent Account") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }
            )
        }
    ) { p ->
        Column(
            Modifier.fillMaxSize().padding(p).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(agentName, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("Mobile: $mobile")
                    Text("Wallet Balance: ₹$walletBalance", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    Text("Plan: $daysLeft Days Left")
                }
            }
            // Passes the mobile and the displayed name as the agent_mobile and agent_name extras.
            Button(
                onClick = {
                    context.startActivity(
                        Intent(context, RenewalActivity::class.java)
                            .putExtra("agent_mobile", mobile)
                            .putExtra("agent_name", agentName)
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Renew Plan") }
            Button(onClick = { context.startActivity(Intent(context, AddWalletBalanceActivity::class.java)) }, modifier = Modifier.fillMaxWidth()) { Text("Add Wallet Balance") }
            OutlinedButton(onClick = { context.startActivity(Intent(context, AddBalanceActivity::class.java)) }, modifier = Modifier.fillMaxWidth()) { Text("Balance Request Chat") }
            OutlinedButton(onClick = { context.startActivity(Intent(context, AgentChatActivity::class.java)) }, modifier = Modifier.fillMaxWidth()) { Text("Support Chat") }
            OutlinedButton(onClick = { context.startActivity(Intent(context, ProfileEditActivity::class.java)) }, modifier = Modifier.fillMaxWidth()) { Text("Edit Profile") }
        }
    }
}

@Composable
private fun ChangePasswordScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Change Password") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }
            )
        }
    ) { p ->
        Column(
            Modifier.fillMaxSize().padding(p).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(
                value = newPassword,
                onValueChange = { newPassword = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("New Password") },
                visualTransformation = PasswordVisualTransformation()
            )
            OutlinedTextField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Confirm Password") },
                visualTransformation = PasswordVisualTransformation()
            )
            Button(
                onClick = {
                    if (newPassword.isBlank() || confirmPassword.isBlank()) {
                        // The blank checks come before the match check, so two empty fields get
                        // the blank message.
                        Toast.makeText(context, "Dono password bharna zaroori hai", Toast.LENGTH_SHORT).show()
                    } else if (newPassword != confirmPassword) {
                        Toast.makeText(context, "Password match nahi hua", Toast.LENGTH_SHORT).show()
                    } else if (DatabaseHelper(context).updatePassword(UserSession(context).getUserMobile(), newPassword)) {
                        // The fields are cleared only after updatePassword returns true; on
                        // failure they keep their text.
                        newPassword = ""
                        confirmPassword = ""
                        Toast.makeText(context, "Password Change Ho Gaya!", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "Password change fail hua!", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Update Password") }
        }
    }
}
