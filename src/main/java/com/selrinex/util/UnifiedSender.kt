/*
 * Logs an outgoing message, then sends it by GET to a WhatsApp URL template, an SMS URL template
 * or both, as mode selects. The templates come from the api_prefs keys "wa_api" and "sms_api",
 * read on the calling thread. The requests then run one after the other on a new thread, and each
 * writes an SmsHistory row with its URL, response and status. The method returns before any
 * request ends.
 */
package com.selrinex.util

import android.content.Context
import android.util.Log
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.SmsHistory
import com.selrinex.data.model.SmsLog
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

// Sends messages through the configured WhatsApp and SMS URL APIs
object UnifiedSender {

    /**
     * mode must be exactly "WA", "SMS" or "BOTH"; any other value still writes the SmsLog row but
     * sends nothing.
     */
    fun send(context: Context, mobile: String, msg: String, mode: String) {
        val prefs = context.getSharedPreferences("api_prefs", Context.MODE_PRIVATE)
        val wa = prefs.getString("wa_api", "") ?: ""
        val sms = prefs.getString("sms_api", "") ?: ""

        // Keeps the last 10 digits, e.g. "+91 98765-43210" gives "9876543210"; shorter input
        // keeps all its digits.
        val cleanMobile = mobile.filter { it.isDigit() }.takeLast(10)

        Log.d("UnifiedSender", "Sending Mode: $mode | Mobile: $cleanMobile | WA API set: ${wa.isNotBlank()} | SMS API set: ${sms.isNotBlank()}")

        val dbHelper = DatabaseHelper(context)
        // This row is written before any request, with status "SENT"; an exception here is only
        // printed and sending goes on.
        try {
            dbHelper.insertSmsLog(
                SmsLog(
                    recipientMobile = cleanMobile,
                    message = msg,
                    sendMode = mode,
                    status = "SENT",
                    timestamp = System.currentTimeMillis()
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Run API calls in background thread
        Thread {
            try {
                // One client serves both calls; each call may take up to 30 seconds, so a "BOTH"
                // send can take about a minute before the SMS row is saved.
                val client = OkHttpClient.Builder()
                    .callTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()

                // Form encoding turns "Hi there & bye" into "Hi+there+%26+bye" and escapes braces
                // and brackets, so placeholder text inside the message is not expanded by the
                // later replacements.
                val encodedMsg = URLEncoder.encode(msg, "UTF-8")

                // Replacement is literal and case-sensitive; each listed token is swapped wherever
                // it appears, and any other token stays in the URL unchanged.
                fun buildUrl(template: String): String {
                    return template.trim()
                        .replace("{numbers}", cleanMobile)
                        .replace("{number}", cleanMobile)
                        .replace("{mobile}", cleanMobile)
                        .replace("{Number}", cleanMobile)
                        .replace("[MOBILE]", cleanMobile)
                        .replace("[PHONE]", cleanMobile)
                        .replace("{message}", encodedMsg)
                        .replace("{msg}", encodedMsg)
                        .replace("{Message}", encodedMsg)
                        .replace("[TEXT]", encodedMsg)
                        .replace("[MSG]", encodedMsg)
                        .replace("[MESSAGE]", encodedMsg)
                }

                // ==========================================
                // 1. SEND WHATSAPP API
                // ==========================================
                if ((mode == "WA" || mode == "BOTH") && wa.isNotBlank()) {
                    // A blank template skips this branch, and no history row is written.
                    val finalUrl = buildUrl(wa)
                    Log.d("UnifiedSender", "Calling WA API")

                    var isSuccess = false
                    var responseStr = ""
                    try {
                        // A URL that cannot be parsed makes url() throw, which is caught below and
                        // stored as an "Error:" response with status FAILED.
                        val request = Request.Builder().url(finalUrl).get().build()
                        val resp = client.newCall(request).execute()
                        val body = resp.body?.string() ?: ""
                        responseStr = "Code: ${resp.code} | $body"
                        // isSuccessful holds only for HTTP codes 200 to 299; the body is not
                        // inspected, so a 200 carrying an error text is still saved as SENT.
                        isSuccess = resp.isSuccessful
                        resp.close()
                    } catch (ex: Exception) {
                        responseStr = "Error: ${ex.message}"
                    }

                    dbHelper.insertSmsHistory(
                        SmsHistory(
                            id = UUID.randomUUID().toString(),
                            toNumber = cleanMobile,
                            message = msg,
                            apiUsed = "WA_API",
                            apiUrl = finalUrl,
                            response = responseStr,
                            status = if (isSuccess) "SENT" else "FAILED",
                            date = System.currentTimeMillis()
                        )
                    )
                }

                // ==========================================
                // 2. SEND MOBILE SMS API
                // ==========================================
                if ((mode == "SMS" || mode == "BOTH") && sms.isNotBlank()) {
                    // Same steps as the WhatsApp branch, with only the template and the "SMS_API"
                    // label changed.
                    val finalUrl = buildUrl(sms)
                    Log.d("UnifiedSender", "Calling SMS API")

                    var isSuccess = false
                    var responseStr = ""
                    try {
                        val request = Request.Builder().url(finalUrl).get().build()
                        val resp = client.newCall(request).execute()
                        val body = resp.body?.string() ?: ""
                        responseStr = "Code: ${resp.code} | $body"
                        isSuccess = resp.isSuccessful
                        resp.close()
                    } catch (ex: Exception) {
                        responseStr = "Error: ${ex.message}"
                    }

                    dbHelper.insertSmsHistory(
                        SmsHistory(
                            id = UUID.randomUUID().toString(),
                            toNumber = cleanMobile,
                            message = msg,
                            apiUsed = "SMS_API",
                            apiUrl = finalUrl,
                            response = responseStr,
                            status = if (isSuccess) "SENT" else "FAILED",
                            date = System.currentTimeMillis()
                        )
                    )
                }
            } catch (e: Exception) {
                // Reached when a history insert throws, which ends the thread, so in BOTH mode a
                // failed WhatsApp record also stops the SMS attempt.
                Log.e("UnifiedSender", "Error in UnifiedSender: ${e.message}")
                e.printStackTrace()
            }
        }.start()
    }
}
