/*
 * Stores one UPI payment per row in the Room table upi_history, keyed by a random UUID string and
 * stamped with creation time in epoch milliseconds.
 */
package com.selrinex.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "upi_history")
data class UpiHistory(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val amount: Int,
    val senderUpi: String? = null,
    val senderName: String? = null,
    val upiRefNo: String,
    val smsBody: String,
    val isMatched: Boolean = false,
    val matchedAgent: String? = null,
    val date: Long = System.currentTimeMillis()
)
