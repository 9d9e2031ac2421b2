/*
 * Room row for payment_history; a new row gets a random UUID id, the current time, status PENDING
 * and source MANUAL unless given.
 */
package com.selrinex.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "payment_history")
data class PaymentHistory(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val agentName: String,
    val amount: Int,
    val type: String = "RECHARGE",
    val status: String = "PENDING",
    val upiRefId: String? = null,
    val date: Long = System.currentTimeMillis(),
    val source: String = "MANUAL"
)
