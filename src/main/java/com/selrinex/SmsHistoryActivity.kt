/*
 * Lists logged SMS sends from DatabaseHelper as a column of cards and lets the user wipe them. The
 * activity only hosts the screen and finishes on back. The list is read once when the screen first
 * composes and again right after a clear. Rows added elsewhere while the screen is open appear
 * only when it is recreated.
 */
package com.selrinex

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SmsHistoryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SmsHistoryScreen(
                onBack = { finish() }
            )
        }
    }
}

/**
 * The sms_history rows, newest first, with a Clear button that empties the table.
 */
@Composable
fun SmsHistoryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the helper is created once for this composition rather than on each
    // recomposition.
    val dbHelper = remember { DatabaseHelper(context) }
    // The query runs synchronously during first composition. The result is held in state so the
    // Clear action can replace it and trigger a redraw.
    var history by remember { mutableStateOf(dbHelper.getAllSmsHistory()) }
    // Remembered so the pattern is not rebuilt on every recomposition. It shows a two-digit day,
    // short month name, year, and 12-hour time with AM/PM in the device's default locale.
    val dateFormat = remember { SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()) }

    // Clear deletes in the database first and then re-reads, so the state mirrors what the table
    // actually holds rather than being set to an empty list directly.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Message History") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    TextButton(onClick = {
                        dbHelper.clearAllSmsHistory()
                        history = dbHelper.getAllSmsHistory()
                        Toast.makeText(context, "History Clear Ho Gayi!", Toast.LENGTH_SHORT).show()
                    }) { Text("Clear") }
                }
            )
        }
    ) { p ->
        Column(Modifier.fillMaxSize().padding(p).padding(16.dp)) {
            // The empty message is drawn above the LazyColumn rather than instead of it; with no
            // rows the list simply renders nothing.
            if (history.isEmpty()) {
                Text("Koi message history nahi hai")
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying by id keeps each card tied to its row when the list changes. Ids must be
                // unique, since LazyColumn rejects duplicate keys.
                items(history, key = { it.id }) { h ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Text("To: ${h.toNumber}", fontWeight = FontWeight.Bold)
                            Text("Channel: ${h.apiUsed}")
                            Text("Status: ${h.status}")
                            Text("Response: ${h.response}", fontSize = 12.sp)
                            // h.date is treated as epoch milliseconds and formatted in the
                            // device's default time zone.
                            Text(dateFormat.format(Date(h.date)), fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}
