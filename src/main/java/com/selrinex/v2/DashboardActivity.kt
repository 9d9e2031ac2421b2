package com.selrinex.v2

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import com.selrinex.LoginActivity
import com.selrinex.ui.theme.SelroRaTheme
import com.selrinex.util.UserSession

class DashboardActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SelroRaTheme {
                DashboardScreen(
                    onLogout = {
                        val session = UserSession(this@DashboardActivity)
                        session.clearSession()
                        val intent = Intent(this@DashboardActivity, LoginActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                )
            }
        }
    }
}
