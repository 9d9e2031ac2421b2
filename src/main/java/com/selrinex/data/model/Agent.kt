/*
 * Holds one agent's account data and derives from expiryDate how many whole days remain and
 * whether the account counts as expired.
 */
package com.selrinex.data.model

data class Agent(
    val id: Int = 0,
    val name: String,
    val mobile: String,
    val password: String,
    val address: String,
    val rent: Double = 500.0,
    val createdDate: Long = System.currentTimeMillis(),
    // Three days from creation by default
    val expiryDate: Long = System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000L,
    val isActive: Boolean = true,
    val role: String = "AGENT",
    val walletBalance: Double = 0.0,
    val autoRenew: Boolean = false,
    var isSynced: Boolean = false,
    var lastSyncedAt: Long = 0L,
    val shopName: String = ""
) {
    val remainingDays: Long
        get() {
            val diff = expiryDate - System.currentTimeMillis()
            if (diff <= 0L) return 0L
            // Integer division drops the part day, so 36 hours left gives 1.
            return diff / (86400000L)
        }

    /**
     * An inactive agent counts as expired even before expiryDate.
     */
    val isExpired: Boolean
        get() = System.currentTimeMillis() > expiryDate || !isActive
}
