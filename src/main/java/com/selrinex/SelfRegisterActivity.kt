/*
 * Shows RegistrationScreen inside the app theme and finishes the activity both when the user goes
 * back to login and after a successful registration. In either case control returns to whatever
 * activity lies beneath it in the back stack.
 */
package com.selrinex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.selrinex.ui.theme.StockManagerTheme
import com.selrinex.v2.RegistrationScreen

class SelfRegisterActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            StockManagerTheme {
                RegistrationScreen(
                    onBackToLogin = { finish() },
                    onRegistrationSuccess = { finish() }
                )
            }
        }
    }
}
