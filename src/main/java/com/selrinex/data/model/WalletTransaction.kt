/*
 * Plain wallet transaction record, not a Room entity; status defaults to PENDING, and payment mode
 * and QR type default to UPI.
 */
package com.selrinex.data.model

data class WalletTransaction(
    val id: Int = 0,
    val agentMobile: String,
    val amount: Double,
    val utrNumber: String,
    val qrType: String = "UPI",
    val paymentMode: String = "UPI",
    val status: String = "PENDING",
    val timestamp: Long = System.currentTimeMillis(),
    val adminNote: String = ""
)
