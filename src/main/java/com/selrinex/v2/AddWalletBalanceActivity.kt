package com.selrinex.v2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

/**
 * Activity to view the wallet and add balance.
 */
class AddWalletBalanceActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
                AddWalletBalanceScreen(
                    walletBalance = 12500.0,
                    onAddBalanceClick = { }
                )
            }
    }
}
