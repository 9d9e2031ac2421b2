/*
 * Lets the user view and set the Gemini API key. The key lives in the api_prefs shared preferences
 * and is mirrored to Firestore. A live listener on adminConfig/ai copies any non-blank cloud key
 * into the field and into api_prefs. The Save button writes the key locally first and then to
 * several Firestore documents. keyStatus is only the label in the status card, and typing, syncing
 * and saving each change it.
 */
package com.selrinex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.selrinex.ui.theme.StockManagerTheme
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.FirebaseFirestore
import com.selrinex.util.UserSession

class AiSettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            StockManagerTheme {
                AiSettingsScreen(
                    onBack = { finish() }
                )
            }
        }
    }
}

@Composable
fun AiSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Holds the key under both ai_key and GEMINI_KEY; the field's first value is read from ai_key.
    val apiPrefs = remember { context.getSharedPreferences("api_prefs", Context.MODE_PRIVATE) }
    val session = remember { UserSession(context) }
    // Read on every recomposition. A blank mobile skips the per-user copy on save.
    val userMobile = session.getUserMobile()

    // Starts from the stored ai_key, or empty when none is saved.
    var apiKeyInput by remember { mutableStateOf(apiPrefs.getString("ai_key", "") ?: "") }
    var isKeyVisible by remember { mutableStateOf(false) }
    // Computed only for the first value; after that the text field, the listener and the save
    // handler set it.
    var keyStatus by remember { mutableStateOf(if(apiKeyInput.isNotBlank()) "Key Active ✅" else "Key Not Set ❌") }
    var isSaving by remember { mutableStateOf(false) }

    // 📡 REALTIME FIREBASE SYNC (listen to the key stored in adminConfig/ai)
    LaunchedEffect(Unit) {
        try {
            val adminFirestore = FirebaseFirestore.getInstance()
            val docRef = adminFirestore.collection("adminConfig").document("ai")
            // Each snapshot with a non-blank key replaces the field content, even text being
            // typed, and rewrites both api_prefs entries. A blank or missing key changes nothing.
            docRef.addSnapshotListener { snapshot, e ->
                if (snapshot != null && snapshot.exists()) {
                    val adminKey = snapshot.getString("geminiApiKey") ?: ""
                    if (adminKey.isNotBlank()) {
                        // Always update fields with latest cloud sync
                        apiKeyInput = adminKey
                        keyStatus = "Key Active ✅ (Cloud Synced)"
                        apiPrefs.edit()
                            .putString("ai_key", adminKey)
                            .putString("GEMINI_KEY", adminKey)
                            .apply()
                    }
                }
            }
        } catch (e: Exception) {
            // Only errors thrown while attaching the listener are caught. They are printed and the
            // screen keeps the local key.
            e.printStackTrace()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("АI Gеmini Bоt Sеttings") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
            )
        }
    ) { p ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(p)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Aapki Gemini AI Key", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    
                    OutlinedTextField(
                        value = apiKeyInput,
                        onValueChange = { 
                            apiKeyInput = it
                            keyStatus = if (it.isNotBlank()) "Key Active ✅" else "Key Not Set ❌"
                        },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("API Key") },
                        placeholder = { Text("AIzaC.........") },
                        leadingIcon = { Icon(Icons.Default.VpnKey, null) },
                        trailingIcon = {
                            IconButton(onClick = { isKeyVisible = !isKeyVisible }) {
                                Icon(if (isKeyVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff, null)
                            }
                        },
                        visualTransformation = if (isKeyVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        shape = RoundedCornerShape(8.dp)
                    )
    
                    Text("Ye key https://aistudio.google.com/app/apikey se milegi", color = Color.Gray, fontSize = 11.sp)
    
                    Button(
                        onClick = {
                            val key = apiKeyInput.trim()
                            if (key.isBlank()) {
                                // The key is trimmed first, so a field of only spaces counts as
                                // empty and nothing is saved.
                                Toast.makeText(context, "Please enter Gemini API Key", Toast.LENGTH_SHORT).show()
                                return@Button
                            }
                            
                            isSaving = true
                            val sp = context.getSharedPreferences("StockPrefs", Context.MODE_PRIVATE)
                            val adminEmail = "admin@mail.example"
                            
                            sp.edit().putString("GEMINI_KEY", key).apply()
                            apiPrefs.edit().putString("ai_key", key).putString("GEMINI_KEY", key).apply()
                            
                            try {
                                // By this point the key is already in StockPrefs and in both
                                // api_prefs entries, so it stays on the device even if a call
                                // below throws.
                                val firestore = FirebaseFirestore.getInstance()
                                val aiData = hashMapOf(
                                    "geminiApiKey" to key, 
                                    "updatedBy" to adminEmail, 
                                    "updatedAt" to System.currentTimeMillis()
                                )
                                // set replaces the whole adminConfig/ai document, which the
                                // listener above then reports back. update on
                                // app_config/global_keys changes only its ai_api field.
                                firestore.collection("adminConfig").document("ai").set(aiData)
                                firestore.collection("app_config").document("global_keys").update("ai_api", key)
                                
                                // A per-user copy goes to users/<mobile>/settings/geminiKey when a
                                // mobile is known.
                                if (userMobile.isNotBlank()) {
                                    val userRef = firestore.collection("users").document(userMobile)
                                    userRef.collection("settings").document("geminiKey").set(
                                        hashMapOf("geminiKey" to key, "updatedAt" to System.currentTimeMillis())
                                    )
                                }
                                // No listeners are attached to the write tasks, so the status and
                                // toast here follow straight after the writes start, not after
                                // they finish.
                                isSaving = false
                                keyStatus = "Key Active ✅"
                                isKeyVisible = false
                                Toast.makeText(context, "AI Key Saved & Synced to Cloud!", Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                                isSaving = false
                                // Reached only when starting a Firestore call throws; the local
                                // copies written above remain.
                                keyStatus = "Key Saved Locally ✅"
                                Toast.makeText(context, "Key Saved Locally", Toast.LENGTH_SHORT).show()
                            }
                        },
                        enabled = !isSaving,
                        modifier = Modifier.fillMaxWidth().height(48.dp), 
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2))
                    ) {
                        if (isSaving) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
                        else {
                            Icon(Icons.Default.Save, null, Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("SAVE KEY", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
    
            Surface(
                color = Color(0xFFE3F2FD),
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier.fillMaxWidth().border(1.dp, Color(0xFF1976D2), RoundedCornerShape(8.dp))
            ) {
                Column(Modifier.fillMaxWidth().padding(14.dp)) {
                    Text("Current Status:", color = Color(0xFF1565C0), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(keyStatus, color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
