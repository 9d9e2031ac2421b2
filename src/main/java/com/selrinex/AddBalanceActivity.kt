/*
 * Opens the agent's side of the agent–admin chat for the logged-in user, and back closes the
 * activity. The mobile comes from UserSession, and when none is stored an error line is shown
 * instead of the chat.
 */
package com.selrinex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selrinex.ui.theme.StockManagerTheme
import com.selrinex.util.UserSession

class AddBalanceActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            StockManagerTheme {
                // Read once and kept while this content stays composed, so a session change after
                // that is not picked up here.
                val mobile = remember {
                    val session = UserSession(this)
                    session.getUserMobile()
                }

                // A null mobile and an empty one both count as no session.
                if (mobile.isNullOrEmpty()) {
                    Text("Error: Login session expired.", color = Color.Red, modifier = Modifier.padding(top = 50.dp, start = 20.dp))
                } else {
                    AgentAdminChatScreen(
                        agentMobile = mobile,
                        isAdmin = false, // Ye app ka client hai, isko admin nahi chalana
                        onBack = { finish() }
                    )
                }
            }
        }
    }
}
