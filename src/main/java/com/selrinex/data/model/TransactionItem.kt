/*
 * Records one stock movement for a product, with sync-tracking fields that can change after
 * creation while the rest stay fixed.
 */
package com.selrinex.data.model

data class TransactionItem(
    val id: Int = 0,
    val productId: Int,
    val productName: String,
    val type: String,
    val quantityChange: Int,
    val timestamp: Long = System.currentTimeMillis(),
    val note: String = "",
    val agentMobile: String = "",
    
    var isSynced: Boolean = false,
    var lastSyncedAt: Long = 0L
)
