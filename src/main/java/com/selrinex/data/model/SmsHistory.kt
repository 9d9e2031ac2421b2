/*
 * Room entity that records one SMS send, the API used and the response it got.
 */
package com.selrinex.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "sms_history")
data class SmsHistory(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val toNumber: String,
    val message: String,
    val apiUsed: String,
    val apiUrl: String,
    val response: String,
    val status: String,
    val date: Long = System.currentTimeMillis()
)
