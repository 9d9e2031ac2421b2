package com.selrinex.util

import android.content.Context
import android.util.Log
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.SmsHistory
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Sends SMS in the background (silently) without opening any UI.
 * Issues an HTTP GET to the SMS API URL template configured by the user.
 * If no API is configured, a default fallback URL is used.
 */
object DirectSmsSender {

    private val client = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Returns at once; the HTTP call, history insert and onResult run later on a coroutine. The
     * mobile number keeps its last 10 digits, e.g. "+91 98765-43210" becomes "9876543210".
     */
    fun sendDirectSms(context: Context, mobile: String, message: String, onResult: ((Boolean, String) -> Unit)? = null) {
        // Build final Direct SMS URL using primary Configuration
        val cleanMobile = mobile.filter { it.isDigit() }.takeLast(10)
        // A missing or blank sms_api value selects the fallback URL below.
        val smsUrlTemplate = context.getSharedPreferences("api_prefs", Context.MODE_PRIVATE).getString("sms_api", "") ?: ""
        
        // If encoding throws, the raw message is substituted unencoded.
        var encMsg = message
        try {
            encMsg = URLEncoder.encode(message, "UTF-8")
        } catch (e: Exception) {}
        
        // Substitute the mobile and encoded message placeholders in the configured template
        val finalUrl = if (smsUrlTemplate.isNotBlank()) {
            // Replacements are literal and in sequence; the mobile number is inserted without URL
            // encoding.
            smsUrlTemplate.replace("{number}", cleanMobile)
                          .replace("{mobile}", cleanMobile)
                          .replace("[MOBILE]", cleanMobile)
                          .replace("[PHONE]", cleanMobile)
                          .replace("{message}", encMsg)
                          .replace("{msg}", encMsg)
                          .replace("[TEXT]", encMsg)
                          .replace("[MSG]", encMsg)
                          .replace("[MESSAGE]", encMsg)
        } else {
            // Default fallback endpoint when no API is configured
            "https://mobilesmsapi.com/api/send_sms?api_token=default&number=$cleanMobile&message=$encMsg"
        }
        
        val dbHelper = DatabaseHelper(context)
        // This scope is tied to no lifecycle, so the send finishes even if the caller's screen is
        // gone.
        CoroutineScope(Dispatchers.IO).launch {
            var isSuccess = false
            var responseStr = ""
            try {
                val request = Request.Builder()
                    .url(finalUrl)
                    .get()
                    .build()
                    
                client.newCall(request).execute().use { response ->
                    isSuccess = response.isSuccessful
                    // The body is read inside use because it cannot be read after the response
                    // closes; non-2xx bodies are recorded too.
                    responseStr = "Code: ${response.code} | ${response.body?.string() ?: ""}"
                }
            } catch (e: Exception) {
                Log.e("DirectSmsSender", "Direct SMS Error: ${e.message}")
                // isSuccess stays false here, so the history row is marked FAILED.
                responseStr = "Error: ${e.message}"
            }
            
            // Persist history
            try {
                // History is written for both outcomes; a failed insert is only printed and
                // onResult still runs.
                dbHelper.insertSmsHistory(
                    SmsHistory(
                        id = UUID.randomUUID().toString(),
                        toNumber = cleanMobile,
                        message = message,
                        apiUsed = "SMS_API",
                        apiUrl = finalUrl,
                        response = responseStr,
                        status = if (isSuccess) "SENT" else "FAILED",
                        date = System.currentTimeMillis()
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            
            // onResult always runs on the main thread.
            withContext(Dispatchers.Main) {
                onResult?.invoke(isSuccess, responseStr)
            }
        }
    }
}
