package com.selrinex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.selrinex.ui.theme.StockManagerTheme

class AdminPanelActivity : ComponentActivity() {

    /**
     * Agent whose chat should open; null means none pending. Compose state, so a change from
     * onNewIntent recomposes the panel.
     */
    private val targetAgentMobileState = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // FCM Intent Data Check
        val mobileFromIntent = intent?.getStringExtra("agentMobile")
        // A missing or blank extra leaves the current target untouched.
        if (!mobileFromIntent.isNullOrBlank()) {
            targetAgentMobileState.value = mobileFromIntent
        }

        setContent {
            StockManagerTheme {
                // Reading the value here subscribes the composition to later changes.
                val currentTarget = targetAgentMobileState.value

                AdminPanelScreen(
                    targetAgentMobile = currentTarget,
                    onClearOpenTarget = {
                        // Chat band hone par state reset karein taaki dobara accidentally trigger na ho
                        targetAgentMobileState.value = null
                    }
                )
            }
        }
    }

    // Agar activity pehle se khuli hai aur naya intent aaye, toh ye function call hoga
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent) // Intent ko update karna zaroori hai naya data lene ke liye

        // Only a non-blank mobile replaces the target, so an intent without one keeps any open
        // chat.
        val mobile = intent.getStringExtra("agentMobile")
        if (!mobile.isNullOrBlank()) {
            targetAgentMobileState.value = mobile
        }
    }
}
