/*
 * Shows a branded splash and, after a delay, decides which screen to open from the stored session
 * and the agent record. A user who is not logged in goes to login. An ADMIN role or the fixed
 * super-admin mobile goes to the admin panel. Otherwise auto-renewal runs and the agent is looked
 * up: a missing agent goes to login, an expired or inactive one to SubscriptionActivity, and the
 * rest to MainActivity. Each branch finishes the splash so Back does not return to it.
 */
package com.selrinex

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.ui.theme.StockManagerTheme
import com.selrinex.util.RenewalManager
import com.selrinex.util.SyncWorker
import com.selrinex.util.UserSession

class SplashActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        try {
            // MyApp.onCreate schedules this too. Here any exception is caught and printed, so a
            // scheduling error cannot stop the splash from routing.
            SyncWorker.schedulePeriodicSync(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        setContent { SplashScreen() }

        // 1200 ms after onCreate, the routing check runs on the main thread while the splash is
        // still showing.
        Handler(Looper.getMainLooper()).postDelayed({
            checkSubscriptionAndNavigate()
        }, 1200)
    }

    private fun checkSubscriptionAndNavigate() {
        val session = UserSession(this)
        if (!session.isLoggedIn()) {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        val mobile = session.getUserMobile()
        val role = session.getUserRole()
        // Compared as a string with the session mobile; a match routes to the admin panel whatever
        // role is stored.
        val SUPER_ADMIN_MOBILE = "9000000000"

        // Super Admin bypass
        if (role == "ADMIN" || mobile == SUPER_ADMIN_MOBILE) {
            val intent = Intent(this, AdminPanelActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        // Look up the agent
        val dbHelper = DatabaseHelper(this)
        
        // Check and execute auto renewal on app start
        RenewalManager.checkAutoRenewal(this, mobile)
        
        // Read after checkAutoRenewal returns, so any change that call has stored in the database
        // is visible here.
        val agent = dbHelper.getAgentByMobile(mobile)
        if (agent == null) {
            // Agent not found
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        // The plan counts as expired once the current time in milliseconds passes expiryDate. An
        // inactive agent is sent to subscription even with time left.
        val currentTime = System.currentTimeMillis()
        
        // Check if trial/plan expired
        if (currentTime > agent.expiryDate || !agent.isActive) {
            android.widget.Toast.makeText(this, "Aapka free trial / plan expire ho gaya hai!", android.widget.Toast.LENGTH_LONG).show()
            // Force display subscription options
            val intent = Intent(this, SubscriptionActivity::class.java).apply {
                // The subscription screen receives the mobile under the AGENT_MOBILE extra key.
                putExtra("AGENT_MOBILE", mobile)
            }
            startActivity(intent)
            finish()
        } else {
            // Unlocked successfully. Show remaining days toast
            val days = agent.remainingDays
            // remainingDays comes from the agent model and is only displayed; routing depends
            // solely on expiryDate and isActive.
            android.widget.Toast.makeText(this, "Trial/Plan: $days Days Left", android.widget.Toast.LENGTH_SHORT).show()
            
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
}

/**
 * Full-screen box in the theme's primary colour with the app name centred in white. It holds no
 * logic and stays visible until the delayed routing finishes the activity.
 */
@Composable
fun SplashScreen() {
    StockManagerTheme {
        Box(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primary),
            contentAlignment = Alignment.Center
        ) {
            Text(stringResource(R.string.app_name), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        }
    }
}
