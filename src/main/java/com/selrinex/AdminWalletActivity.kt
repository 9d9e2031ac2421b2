package com.selrinex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.selrinex.ui.theme.StockManagerTheme

/**
 * Hosts AdminWalletScreen in the app theme; reads no intent extras or session.
 */
class AdminWalletActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            StockManagerTheme {
                AdminWalletScreen()
            }
        }
    }
}
