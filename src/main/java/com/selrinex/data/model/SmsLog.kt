/*
 * Holds one outgoing SMS record; the timestamp defaults to the creation time in epoch
 * milliseconds.
 */
package com.selrinex.data.model

data class SmsLog(
    val id: Int = 0,
    val recipientMobile: String,
    val message: String,
    val sendMode: String = "BOTH",
    val status: String = "SENT",
    val timestamp: Long = System.currentTimeMillis()
)
