package com.selrinex.recharge

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class RechargeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the Compose content draws behind the system bars.
        enableEdgeToEdge()
        setContent {
            // Navigating back finishes this activity.
            RechargeScreen(
                onNavigateBack = { finish() }
            )
        }
    }
}
