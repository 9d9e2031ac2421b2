package com.selrinex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.selrinex.ui.theme.StockManagerTheme
import com.selrinex.util.RenewalManager
import com.selrinex.util.SyncWorker
import com.selrinex.util.UserSession

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A sync failure is only logged, so the dashboard still opens.
        try {
            SyncWorker.triggerOneTimeSync(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Agent Dashboard load hote hi Auto-Renewal Check perform karein
        val session = UserSession(this)
        // Runs on every onCreate, so recreation repeats the check.
        RenewalManager.checkAutoRenewal(this, session.getUserMobile())

        setContent {
            StockManagerTheme {
                MainScreen()
            }
        }
    }
}
