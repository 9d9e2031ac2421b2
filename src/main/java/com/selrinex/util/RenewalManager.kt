package com.selrinex.util

import android.content.Context
import com.selrinex.data.db.DatabaseHelper

/**
 * Wallet-funded plan renewal: validity extensions and the charge taken for them.
 */
object RenewalManager {

    const val RENEWAL_DAYS = 30
    const val RENEWAL_COST = 100.0

    /**
     * Gets the number of days remaining for an agent.
     */
    fun getDaysLeft(expiryDate: Long): Int {
        val diff = expiryDate - System.currentTimeMillis()
        // An expiry at or before now gives 0, never a negative count.
        if (diff <= 0) return 0
        // Integer division rounds partial days down, so 36 hours left gives 1 and 23 hours gives
        // 0.
        return (diff / (1000 * 60 * 60 * 24)).toInt()
    }

    /**
     * Adds days (30 by default) to an agent's validity.
     */
    fun addDays(context: Context, agentMobile: String, days: Int = RENEWAL_DAYS): Boolean {
        val dbHelper = DatabaseHelper(context)
        // Returns false without touching the database when no agent matches the mobile.
        val agent = dbHelper.getAgentByMobile(agentMobile) ?: return false
        return dbHelper.extendAgentValidity(agent.id, days)
    }

    /**
     * The core logic for Agent-based self renewal.
     * Checks wallet balance. If sufficient, deducts cost and adds 30 days.
     */
    fun selfRenew(context: Context, agentMobile: String): Pair<Boolean, String> {
        val dbHelper = DatabaseHelper(context)
        val agent = dbHelper.getAgentByMobile(agentMobile) ?: return Pair(false, "Agent record not found!")
        
        // 1. Check balance
        val currentBalance = dbHelper.getAgentWalletBalance(agentMobile)
        // A balance of exactly RENEWAL_COST is enough; only a smaller one is refused.
        if (currentBalance < RENEWAL_COST) {
            return Pair(false, "Insufficient Wallet Balance! Current: Rs ${currentBalance.toInt()}. Renewal Cost: Rs ${RENEWAL_COST.toInt()}")
        }

        // 2. Deduct Cost (Negative amount)
        val deductSuccess = dbHelper.updateAgentWalletBalance(agentMobile, -RENEWAL_COST)
        if (!deductSuccess) {
            return Pair(false, "Failed to update wallet balance!")
        }

        // 3. Extend Validity
        val extendSuccess = dbHelper.extendAgentValidity(agent.id, RENEWAL_DAYS)
        // The cost is deducted before the extension, so a failure here has to credit it back.
        if (!extendSuccess) {
            // rollback cost on validity failure
            dbHelper.updateAgentWalletBalance(agentMobile, RENEWAL_COST)
            return Pair(false, "Failed to extend plan validity!")
        }

        return Pair(true, "Plan Renewed Successfully! $RENEWAL_DAYS Days added. Rs ${RENEWAL_COST.toInt()} deducted from wallet.")
    }

    /**
     * Check and perform auto-renewal if agent has autoRenew enabled and is expired or about to expire.
     */
    fun checkAutoRenewal(context: Context, agentMobile: String): Boolean {
        if (agentMobile.isBlank()) return false
        val dbHelper = DatabaseHelper(context)
        val agent = dbHelper.getAgentByMobile(agentMobile) ?: return false

        if (agent.autoRenew) {
            val daysLeft = getDaysLeft(agent.expiryDate)
            // Because getDaysLeft rounds down, this fires when less than 48 hours remain, e.g. 47
            // hours gives 1.
            if (agent.isExpired || daysLeft <= 1) {
                // Auto-renew triggered! Try subtracting 100 from wallet.
                val (success, _) = selfRenew(context, agentMobile)
                // The message from selfRenew is dropped; callers only learn whether renewal
                // happened.
                return success
            }
        }
        return false
    }
}
