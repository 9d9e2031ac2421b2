/*
 * Holds one chat message; sender names the side that wrote it, AGENT by default, and expiry
 * defaults to 30 days ahead.
 */
package com.selrinex

data class ChatMessage(
    val id: String = "",
    val sender: String = "AGENT",
    val text: String = "",
    val time: Long = System.currentTimeMillis(),
    val seen: Boolean = false,
    val expireAt: Long = System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000) // 30 Days
)
