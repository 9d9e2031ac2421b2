/*
 * Holds the chat open hours as HH:mm text, the closed and offline reply texts and two switches;
 * the defaults fill any field the stored settings lack.
 */
package com.selrinex

data class ChatSettings(
    val chatEnabled: Boolean = true,
    val startTime: String = "10:00",
    val endTime: String = "19:00",
    val offMessage: String = "Chat band hai, subah 10 baje se 7 baje tak hi message karein",
    val adminOffline: Boolean = false,
    val autoReplyMessage: String = "Admin offline hai, jaldi reply karenge"
)
