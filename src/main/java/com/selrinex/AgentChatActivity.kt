package com.selrinex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/**
 * Hosts AgentChatScreen in the app theme; passes it no mobile or back callback.
 */
class AgentChatActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            com.selrinex.ui.theme.StockManagerTheme {
                AgentChatScreen()
            }
        }
    }
}
