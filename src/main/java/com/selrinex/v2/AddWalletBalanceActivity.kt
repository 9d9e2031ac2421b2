package com.selrinex.v2

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.util.UserSession

/**
 * Activity to view the wallet and add balance.
 */
class AddWalletBalanceActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
                AddWalletBalanceScreen(
                    walletBalance = DatabaseHelper(this).getAgentWalletBalance(UserSession(this).getUserMobile()),
                    onAddBalanceClick = { amount -> startActivity(Intent(this, PaymentActivity::class.java).putExtra("amount", amount)) }
                )
            }
    }
}

@Composable
fun AddWalletBalanceScreen(walletBalance: Double, onAddBalanceClick: (Double) -> Unit) {
    val context = LocalContext.current
    var amountInput by remember { mutableStateOf("") }

    Scaffold(topBar = { TopAppBar(title = { Text("My Wallet") }) }) { p ->
        Column(
            Modifier.fillMaxSize().padding(p).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Wallet Balance", color = MaterialTheme.colorScheme.primary)
                    Text("₹$walletBalance", fontSize = 28.sp, fontWeight = FontWeight.Bold)
                }
            }
            OutlinedTextField(
                value = amountInput,
                onValueChange = { amountInput = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Amount (₹)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Button(
                onClick = {
                    val amount = amountInput.trim().toDoubleOrNull()
                    if (amount == null || amount <= 0) {
                        Toast.makeText(context, "Sahi amount daalein", Toast.LENGTH_SHORT).show()
                    } else {
                        onAddBalanceClick(amount)
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Add Balance") }
        }
    }
}
