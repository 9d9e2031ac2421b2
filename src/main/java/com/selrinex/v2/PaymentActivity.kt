package com.selrinex.v2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import com.selrinex.ui.theme.SelroRaTheme

/**
 * Simple activity wrapper to host the PaymentScreen via Compose.
 * The amount can be passed via intent; it defaults to 100.0.
 */
class PaymentActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val amount = intent.getDoubleExtra("amount", 100.0)

        setContent {
            SelroRaTheme {
                PaymentScreen(amount = amount)
            }
        }
    }
}
