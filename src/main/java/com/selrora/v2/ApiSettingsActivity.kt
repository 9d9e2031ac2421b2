/*
 * Shows a settings screen where four API values are typed, stored in the private "api_prefs"
 * shared preferences, and either saved or saved and then passed to ApiSender.testApis, with the
 * outcome shown in a status box. The field texts are read from the preferences once, when the
 * screen is first composed, and then live only in Compose state until a button writes them back.
 * One visibility flag masks or reveals all four fields together. The activity hosts the screen
 * with no callbacks, so logout falls back to clearing UserSession and finishing the activity, and
 * AgentTabRow provides the tab strip for this and other screens.
 */
package com.selrora.v2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrinex.AiSettingsActivity
import com.selrinex.SmsHistoryActivity
import com.selrinex.util.UserSession

/**
 * Hosts ApiSettingsScreen with both callbacks left null, so the screen uses its own logout path
 * and only the HISTORY and AI tabs do anything when tapped.
 */
class ApiSettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge lets content draw behind the system bars, which is why the top bar adds
        // statusBarsPadding to keep its title below the status bar.
        enableEdgeToEdge()
        setContent {
            ApiSettingsScreen()
        }
    }
}

/**
 * onNavigateTab receives the tapped tab's name for every tab except HISTORY and AI; a non-null
 * onLogout replaces the built-in logout entirely, so the session clear, toast and finish below do
 * not run.
 */
@Composable
fun ApiSettingsScreen(
    onNavigateTab: ((String) -> Unit)? = null,
    onLogout: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // remember keeps one preferences handle across recompositions; every read and write on this
    // screen uses this private "api_prefs" file.
    val prefs = remember { context.getSharedPreferences("api_prefs", Context.MODE_PRIVATE) }
    // Used only by the fallback logout branch, when no onLogout is supplied.
    val session = remember { UserSession(context) }

    // A missing key yields "", so fields start empty. Values are read only on first composition:
    // plain remember does not survive activity recreation, so unsaved edits are lost on rotation
    // and the fields reload from the stored values.
    var waApi by remember { mutableStateOf(prefs.getString("wa_api", "") ?: "") }
    var smsApi by remember { mutableStateOf(prefs.getString("sms_api", "") ?: "") }
    var rcApi by remember { mutableStateOf(prefs.getString("rc_api", "") ?: "") }
    var planApi by remember { mutableStateOf(prefs.getString("plan_api", "") ?: "") }

    // One flag for all four fields: tapping any eye icon shows or masks every field at once, and
    // the fields start masked.
    var isApiVisible by remember { mutableStateOf(false) }
    // Shows "Ready" until Save sets its message or testApis reports a status; it is not stored, so
    // it resets when the screen is recreated.
    var statusText by remember { mutableStateOf("Ready") }

    Scaffold(
        topBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.Black
            ) {
                // SpaceBetween puts the title at the left edge and the logout button at the right.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "MERI DUKAAN - Meri Dukaan SKIP",
                        color = Color(0xFFFFC107),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Button(
                        onClick = {
                            if (onLogout != null) {
                                // The host decides what logout means; this screen neither clears
                                // the session nor finishes anything on this path.
                                onLogout()
                            } else {
                                // The session is cleared before the toast and finish. The as? cast
                                // yields null when the context is not a ComponentActivity, and
                                // then finish is skipped and the screen stays open.
                                session.clearSession()
                                Toast.makeText(context, "Logged Out", Toast.LENGTH_SHORT).show()
                                (context as? ComponentActivity)?.finish()
                            }
                        },
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                    ) {
                        Text("Logout", color = Color.White, fontSize = 12.sp)
                    }
                }
            }
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Navigation Tabs
            AgentTabRow(selectedTab = "API", onNavigateTab = onNavigateTab)

            // Gap between the tab strip and the padded content column.
            Spacer(modifier = Modifier.height(14.dp))

            // Content Container
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // API Card
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .graphicsLayer { clip = true },
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "API ADD",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )

                        // WhatsApp API
                        OutlinedTextField(
                            value = waApi,
                            onValueChange = { waApi = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Whatsapp bill api") },
                            placeholder = { Text("Enter WhatsApp API Key / Endpoint") },
                            trailingIcon = {
                                IconButton(onClick = { isApiVisible = !isApiVisible }) {
                                    // The icon reflects the current state, an open eye while
                                    // values are visible, and the content description names what a
                                    // tap will do.
                                    Icon(
                                        imageVector = if (isApiVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                                        contentDescription = if (isApiVisible) "Hide API" else "Show API"
                                    )
                                }
                            },
                            visualTransformation = if (isApiVisible) VisualTransformation.None else PasswordVisualTransformation(),
                            singleLine = true
                        )

                        // SMS Bill API
                        OutlinedTextField(
                            value = smsApi,
                            onValueChange = { smsApi = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Sms bill api") },
                            placeholder = { Text("Enter SMS Bill API Endpoint") },
                            trailingIcon = {
                                IconButton(onClick = { isApiVisible = !isApiVisible }) {
                                    // Toggles the same shared flag as the WhatsApp field, so this
                                    // icon changes all four fields too.
                                    Icon(
                                        imageVector = if (isApiVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                                        contentDescription = if (isApiVisible) "Hide API" else "Show API"
                                    )
                                }
                            },
                            visualTransformation = if (isApiVisible) VisualTransformation.None else PasswordVisualTransformation(),
                            singleLine = true
                        )

                        // Recharge API
                        OutlinedTextField(
                            value = rcApi,
                            onValueChange = { rcApi = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Circlewise Operator api") },
                            placeholder = { Text("Enter Recharge & Operator API Endpoint") },
                            trailingIcon = {
                                IconButton(onClick = { isApiVisible = !isApiVisible }) {
                                    Icon(
                                        imageVector = if (isApiVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                                        contentDescription = if (isApiVisible) "Hide API" else "Show API"
                                    )
                                }
                            },
                            visualTransformation = if (isApiVisible) VisualTransformation.None else PasswordVisualTransformation(),
                            singleLine = true
                        )

                        // Plan Run API
                        OutlinedTextField(
                            value = planApi,
                            onValueChange = { planApi = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Run Api for Plan") },
                            placeholder = { Text("Enter Run Plan Execution API Endpoint") },
                            trailingIcon = {
                                IconButton(onClick = { isApiVisible = !isApiVisible }) {
                                    Icon(
                                        imageVector = if (isApiVisible) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                                        contentDescription = if (isApiVisible) "Hide API" else "Show API"
                                    )
                                }
                            },
                            visualTransformation = if (isApiVisible) VisualTransformation.None else PasswordVisualTransformation(),
                            singleLine = true
                        )

                        // With the column's 12dp spacing above and below it, this 4dp spacer
                        // leaves 12 + 4 + 12 = 28dp between the last field and the buttons.
                        Spacer(modifier = Modifier.height(4.dp))

                        // Action Buttons Row
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Save Button
                            Button(
                                onClick = {
                                    prefs.edit().apply {
                                        // Values are trimmed only when stored: typing " key1 "
                                        // saves "key1", but the field keeps showing " key1 " until
                                        // it is reloaded from the preferences.
                                        putString("wa_api", waApi.trim())
                                        putString("sms_api", smsApi.trim())
                                        putString("rc_api", rcApi.trim())
                                        putString("plan_api", planApi.trim())
                                        // apply() updates the in-memory preferences at once and
                                        // writes to disk in the background without returning a
                                        // result; the success status and toast below are set
                                        // straight after it.
                                        apply()
                                    }
                                    isApiVisible = false
                                    statusText = "API Saved Successfully!"
                                    Toast.makeText(context, "API Saved Successfully!", Toast.LENGTH_SHORT).show()
                                },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(6.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2))
                            ) {
                                Text("SAVE KARO", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                            }

                            // Test All Button
                            Button(
                                onClick = {
                                    // Save the typed values before testing
                                    prefs.edit().apply {
                                        // Writes the same four trimmed keys as Save, so running a
                                        // test also saves whatever is typed. No toast is shown;
                                        // statusText changes only when the callback passed to
                                        // testApis delivers a status.
                                        putString("wa_api", waApi.trim())
                                        putString("sms_api", smsApi.trim())
                                        putString("rc_api", rcApi.trim())
                                        putString("plan_api", planApi.trim())
                                        // Because apply() has already updated the in-memory
                                        // preferences, the testApis call that follows runs after
                                        // the new values are in place. Each status the callback
                                        // delivers replaces the log text, and the fields are
                                        // masked again first.
                                        apply()
                                    }

                                    isApiVisible = false
                                    ApiSender.testApis(context) { status ->
                                        statusText = status
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(6.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color.Black)
                            ) {
                                Text("TEST ALL API", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                            }
                        }
                    }
                }

                // Live Log Output Box
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, Color(0xFFFBC02D), RoundedCornerShape(8.dp)),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFFFF9C4)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Status / Log Output:",
                            color = Color(0xFF5D4037),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // Shows "Ready", the save message, or the latest status from the test
                        // callback.
                        Text(
                            text = statusText,
                            color = Color.Black,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                // Trailing space so the log box does not end flush against the bottom of the
                // scroll area.
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }
}

/**
 * The agent's tab row, shared by ApiSettingsScreen and the stock dashboard: HISTORY and AI start
 * their own activities, every other tab goes to onNavigateTab.
 */
@Composable
fun AgentTabRow(selectedTab: String, onNavigateTab: ((String) -> Unit)?) {
    // Needed to start the HISTORY and AI activities.
    val context = LocalContext.current
    // The list order is the display order. selectedTab must match a name exactly: "API" highlights
    // the fifth tab, while "api" or any unknown value highlights none.
    val tabs = listOf("BILL", "STOCK", "RECHARGE", "AGENT", "API", "AI", "PASSWORD", "HISTORY")
    // Eight tabs can be wider than the screen, so the row scrolls sideways. The background comes
    // before the scroll and padding, so the dark strip spans the full width while the 8dp padding
    // scrolls with the tabs.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF212121))
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each tab's highlight, weight and tap handling depend only on its own name compared with
        // selectedTab.
        tabs.forEach { tab ->
            val isSelected = tab == selectedTab
            // Background, then clickable, then padding: the colored area and the tap area both
            // include the 14dp by 10dp padding around the label.
            Box(
                modifier = Modifier
                    .background(if (isSelected) Color(0xFFFF9800) else Color(0xFF424242), RoundedCornerShape(6.dp))
                    .clickable {
                        // HISTORY and AI start their own activities and never reach
                        // onNavigateTab. Every other tab, including the already selected
                        // one, is handed to the callback.
                        if (tab == "HISTORY") {
                            // A plain intent with no flags, so each tap starts a new
                            // SmsHistoryActivity on top of the current one.
                            val intent = Intent(
                                context,
                                SmsHistoryActivity::class.java
                            )
                            context.startActivity(intent)
                        } else if (tab == "AI") {
                            // Like HISTORY, each tap starts a new AiSettingsActivity and never
                            // reaches onNavigateTab.
                            val intent = Intent(context, AiSettingsActivity::class.java)
                            context.startActivity(intent)
                        } else {
                            // With onNavigateTab null, as when ApiSettingsActivity hosts the
                            // screen, tapping these tabs does nothing.
                            onNavigateTab?.invoke(tab)
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                // The selected tab is bold and every other tab is medium weight, on top of the
                // orange versus grey background.
                Text(
                    text = tab,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                )
            }
        }
    }
}
