package com.selrinex.v2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.WalletTransaction
import com.selrinex.ui.theme.SelroRaTheme
import com.selrinex.util.UserSession

/**
 * Simple activity wrapper to host the PaymentScreen via Compose.
 * The amount can be passed via intent; it defaults to 100.0.
 */
class PaymentActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val amount = intent.getDoubleExtra("amount", 100.0)

        setContent {
            SelroRaTheme {
                PaymentScreen(amount = amount)
            }
        }
    }
}

@Composable
fun PaymentScreen(amount: Double) {
    val context = LocalContext.current
    val dbHelper = remember { DatabaseHelper(context) }
    val session = remember { UserSession(context) }
    var utrInput by remember { mutableStateOf("") }

    Scaffold(topBar = { TopAppBar(title = { Text("UPI Payment") }) }) { p ->
        Column(
            Modifier.fillMaxSize().padding(p).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Pay Amount", color = MaterialTheme.colorScheme.primary)
                    Text("₹$amount", fontSize = 28.sp, fontWeight = FontWeight.Bold)
                }
            }
            Text("UPI se payment karke Transaction Reference (UTR) number yahan daalein")
            OutlinedTextField(
                value = utrInput,
                onValueChange = { utrInput = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("UTR / UPI Ref No") }
            )
            Button(
                onClick = {
                    val utr = utrInput.trim()
                    if (utr.isBlank()) {
                        Toast.makeText(context, "UTR number daalein", Toast.LENGTH_SHORT).show()
                    } else {
                        dbHelper.insertWalletTransaction(WalletTransaction(agentMobile = session.getUserMobile(), amount = amount, utrNumber = utr))
                        utrInput = ""
                        Toast.makeText(context, "Request bhej di gayi! Admin approval ka wait karein", Toast.LENGTH_LONG).show()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Submit Request") }
        }
    }
}
