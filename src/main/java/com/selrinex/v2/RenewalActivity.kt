package com.selrinex.v2

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import com.selrinex.LoginActivity
import com.selrinex.ui.theme.SelroRaTheme

class RenewalActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val agentMobile = intent.getStringExtra("agent_mobile") ?: ""
        val agentName = intent.getStringExtra("agent_name") ?: "Agent"
        setContent {
            SelroRaTheme {
                RenewalScreen(
                    agentMobile = agentMobile,
                    agentName = agentName,
                    onRenewalSuccess = {
                        val intent = Intent(this@RenewalActivity, LoginActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                )
            }
        }
    }
}
