package com.selrinex.v2

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrinex.LoginActivity
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.util.RenewalManager
import com.selrinex.ui.theme.SelroRaTheme

class RenewalActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val agentMobile = intent.getStringExtra("agent_mobile") ?: ""
        val agentName = intent.getStringExtra("agent_name") ?: "Agent"
        setContent {
            SelroRaTheme {
                RenewalScreen(
                    agentMobile = agentMobile,
                    agentName = agentName,
                    onRenewalSuccess = {
                        val intent = Intent(this@RenewalActivity, LoginActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                )
            }
        }
    }
}

@Composable
fun RenewalScreen(agentMobile: String, agentName: String, onRenewalSuccess: () -> Unit) {
    val context = LocalContext.current
    val dbHelper = remember { DatabaseHelper(context) }
    val agent = remember { dbHelper.getAgentByMobile(agentMobile) }
    val walletBalance = remember { dbHelper.getAgentWalletBalance(agentMobile) }
    var autoRenew by remember { mutableStateOf(agent?.autoRenew ?: false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Plan Renewal") },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
            )
        }
    ) { p ->
        Column(
            Modifier.fillMaxSize().padding(p).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(agentName, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("Days Left: ${RenewalManager.getDaysLeft(agent?.expiryDate ?: 0L)}")
                    Text("Wallet Balance: Rs ${walletBalance.toInt()}")
                    Text("Renewal: Rs ${RenewalManager.RENEWAL_COST.toInt()} / ${RenewalManager.RENEWAL_DAYS} Days")
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Auto Renew (wallet se)", Modifier.weight(1f))
                Switch(
                    checked = autoRenew,
                    onCheckedChange = {
                        autoRenew = it
                        dbHelper.setAutoRenew(agentMobile, it)
                    }
                )
            }
            Button(
                onClick = {
                    val (success, message) = RenewalManager.selfRenew(context, agentMobile)
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                    if (success) onRenewalSuccess()
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Renew Now") }
        }
    }
}
