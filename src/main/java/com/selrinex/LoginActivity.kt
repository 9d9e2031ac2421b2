/*
 * Decides where the app opens and handles sign-in. LoginActivity checks UserSession first. A
 * stored admin session refreshes the admin's messaging token and goes to the admin panel, and any
 * other stored session goes to MainActivity. The login form is shown only when there is no
 * session. LoginScreen checks the typed mobile and password against the agent stored in
 * DatabaseHelper, saves the session and hands over to SplashActivity.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.ui.theme.StockManagerTheme
import com.selrinex.util.MyFirebaseMessagingService
import com.selrinex.util.UserSession

class LoginActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val session = UserSession(this)
        if (session.isLoggedIn()) {
            // Only the exact role ADMIN goes to the admin panel; every other role opens the agent
            // dashboard.
            if (session.getUserRole() == "ADMIN") {
                MyFirebaseMessagingService.saveAdminFcmToken() // Notification Token Sync
                startActivity(Intent(this, AdminPanelActivity::class.java))
            } else {
                startActivity(Intent(this, MainActivity::class.java)) // Agent Dashboard
            }
            // Finished in both branches, so back does not return to an empty login activity.
            finish()
        } else {
            setContent {
                StockManagerTheme {
                    LoginScreen()
                }
            }
        }
    }
}

@Composable
fun LoginScreen() {
    val context = LocalContext.current
    var mobile by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
            )
        }
    ) { p ->
        Column(
            Modifier.fillMaxSize().padding(p).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(
                value = mobile,
                onValueChange = { mobile = it },
                label = { Text("Mobile Number") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = {
                    val cleanMobile = mobile.trim()
                    val cleanPass = password.trim()
                    if (cleanMobile.isEmpty() || cleanPass.isEmpty()) {
                        // Both values are trimmed first, so input of only spaces counts as empty.
                        Toast.makeText(context, "Mobile aur Password dono bharein", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    val agent = DatabaseHelper(context).getAgentByMobile(cleanMobile)
                    if (agent == null || !DatabaseHelper.passwordMatches(cleanPass, agent.password)) {
                        // An unknown mobile and a wrong password share one message;
                        // passwordMatches runs only once an agent was found.
                        Toast.makeText(context, "Galat Mobile Number ya Password!", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    UserSession(context).saveSession(agent.mobile, agent.name, agent.role)
                    // Splash runs the expiry check and decides where the user lands.
                    context.startActivity(Intent(context, SplashActivity::class.java))
                    (context as? Activity)?.finish()
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Login") }
            // Opens registration on top of the login screen, which stays underneath for back.
            TextButton(
                onClick = { context.startActivity(Intent(context, SelfRegisterActivity::class.java)) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Naya account? Register karein") }
        }
    }
}
