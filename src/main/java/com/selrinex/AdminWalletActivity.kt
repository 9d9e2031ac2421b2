/*
 * Lists wallet top-up requests for the admin with agent, amount, UTR, status and time, and lets
 * each pending one be approved or rejected. The screen keeps a snapshot of the transactions and of
 * the approved total from DatabaseHelper. It reads both again after every approve or reject, so
 * the list and the total change together.
 */
package com.selrinex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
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
import com.selrinex.ui.theme.StockManagerTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AdminWalletActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            StockManagerTheme {
                AdminWalletScreen()
            }
        }
    }
}

@Composable
fun AdminWalletScreen() {
    val context = LocalContext.current
    val dbHelper = remember { DatabaseHelper(context) }
    // Loaded once at first composition, and replaced only by refresh.
    var transactions by remember { mutableStateOf(dbHelper.getAllWalletTransactions()) }
    var totalApproved by remember { mutableStateOf(dbHelper.getTotalApprovedWalletCollection()) }
    val dateFormat = remember { SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()) }

    // Reads the list and the total together, since a status change can alter both.
    fun refresh() {
        transactions = dbHelper.getAllWalletTransactions()
        totalApproved = dbHelper.getTotalApprovedWalletCollection()
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Wallet Requests") }) }) { p ->
        Column(Modifier.fillMaxSize().padding(p).padding(16.dp)) {
            Card(modifier = Modifier.fillMaxWidth()) {
                // The total is printed as the raw Double, so 1500 shows as 1500.0.
                Text(
                    "Total Approved: ₹$totalApproved",
                    modifier = Modifier.padding(16.dp),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(12.dp))
            // The empty message is shown above the list, which then has no items.
            if (transactions.isEmpty()) {
                Text("Koi wallet request nahi hai")
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(transactions, key = { it.id }) { t ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Text("Agent: ${t.agentMobile}", fontWeight = FontWeight.Bold)
                            Text("Amount: ₹${t.amount}")
                            Text("UTR: ${t.utrNumber}")
                            Text("Status: ${t.status}")
                            Text(dateFormat.format(Date(t.timestamp)), fontSize = 12.sp)
                            // Only rows whose status is exactly PENDING get the buttons, so
                            // approved or rejected rows cannot be acted on again.
                            if (t.status == "PENDING") {
                                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    // approveWalletTransaction returns a Boolean that picks the
                                    // toast text, and the list is read again either way; Reject
                                    // below follows the same pattern.
                                    Button(onClick = {
                                        val ok = dbHelper.approveWalletTransaction(t.id)
                                        Toast.makeText(context, if (ok) "Request Approve Ho Gayi!" else "Approve fail hua!", Toast.LENGTH_SHORT).show()
                                        refresh()
                                    }) { Text("Approve") }
                                    OutlinedButton(onClick = {
                                        val ok = dbHelper.rejectWalletTransaction(t.id)
                                        Toast.makeText(context, if (ok) "Request Reject Ho Gayi!" else "Reject fail hua!", Toast.LENGTH_SHORT).show()
                                        refresh()
                                    }) { Text("Reject") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
