/*
 * Blocks an agent whose trial or plan has ended and offers two ways out: renewal or adding wallet
 * balance. onCreate reads the mobile from the AGENT_MOBILE extra and looks up the local agent
 * once. The renewal button forwards that mobile and the found name to RenewalActivity. The wallet
 * button opens AddWalletBalanceActivity with no extras.
 */
package com.selrinex

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.v2.AddWalletBalanceActivity
import com.selrinex.v2.RenewalActivity

/**
 * Lock screen for an agent whose trial/plan has expired: renew from the wallet or add balance.
 */
class SubscriptionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        // A missing extra becomes an empty mobile, and the lookup below then runs with that value.
        val agentMobile = intent.getStringExtra("AGENT_MOBILE") ?: ""
        val agent = DatabaseHelper(this).getAgentByMobile(agentMobile)

        findViewById<TextView>(R.id.tvTitle).text = "Aapka free trial / plan expire ho gaya hai!"

        findViewById<Button>(R.id.btnBuySubscription).setOnClickListener {
            val intent = Intent(this, RenewalActivity::class.java).apply {
                putExtra("agent_mobile", agentMobile)
                // The name is null when no agent matched the mobile, and null is what
                // RenewalActivity then receives.
                putExtra("agent_name", agent?.name)
            }
            startActivity(intent)
        }

        findViewById<Button>(R.id.btnAddWallet).setOnClickListener {
            startActivity(Intent(this, AddWalletBalanceActivity::class.java))
        }
    }
}
