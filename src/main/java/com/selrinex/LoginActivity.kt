package com.selrinex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.selrinex.ui.theme.StockManagerTheme
import com.selrinex.util.MyFirebaseMessagingService
import com.selrinex.util.UserSession

class LoginActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val session = UserSession(this)
        // Logged-in users skip the login UI: ADMIN goes to the panel, every other role to the
        // agent dashboard.
        if (session.isLoggedIn()) {
            if (session.userRole == "ADMIN") {
                // Runs on each admin launch, before the panel opens.
                MyFirebaseMessagingService.saveAdminFcmToken() // Notification Token Sync
                startActivity(Intent(this, AdminPanelActivity::class.java))
            } else {
                startActivity(Intent(this, MainActivity::class.java)) // Agent Dashboard
            }
            // Removes login from the back stack so Back does not return here.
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
