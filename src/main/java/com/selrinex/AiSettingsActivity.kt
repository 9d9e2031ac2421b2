package com.selrinex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.selrinex.ui.theme.StockManagerTheme

class AiSettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            StockManagerTheme {
                // Back finishes this activity and returns to whichever screen launched it.
                AiSettingsScreen(
                    onBack = { finish() }
                )
            }
        }
    }
}
