/*
 * Turns saved URL templates into GET requests for a phone number and a message text, sends them
 * with OkHttp and reports the outcome through callbacks. Both public senders read their templates
 * from the "api_prefs" preferences, build each URL with buildFinalUrl and call the configured
 * endpoints one after another on the IO dispatcher. One OkHttpClient is shared by every request.
 * Callbacks from finished requests run on the main thread, while the early "nothing configured"
 * answers run directly on the caller's thread.
 */
package com.selrora.v2

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object ApiSender {
    private val client = OkHttpClient()

    /**
     * Every occurrence of each tag is replaced. Because the message is URL-encoded, braces and
     * brackets in it become %7B or %5B, so message text cannot produce a new tag for a later
     * replace. For example, "Hi {number}" becomes "Hi+%7Bnumber%7D".
     */
    fun buildFinalUrl(template: String, mobile: String, message: String): String {
        // Keeps the last 10 digits, so "+91 98765-43210" becomes "9876543210"; shorter input
        // keeps all its digits.
        val cleanMobile = mobile.filter { it.isDigit() }.takeLast(10)
        // URLEncoder does form encoding, so "Bill 50" becomes "Bill+50". If encoding throws, the
        // raw message is inserted instead.
        val encMsg = try {
            URLEncoder.encode(message, "UTF-8")
        } catch (e: Exception) {
            message
        }

        // Replace tag styles
        return template
            .replace("{number}", cleanMobile)
            .replace("{mobile}", cleanMobile)
            .replace("[MOBILE]", cleanMobile)
            .replace("[PHONE]", cleanMobile)
            .replace("{message}", encMsg)
            .replace("{msg}", encMsg)
            .replace("[TEXT]", encMsg)
            .replace("[MSG]", encMsg)
            .replace("[MESSAGE]", encMsg)
    }

    /**
     * onResult may be null, and then results are dropped. If neither URL is set, the callback
     * fires before return and no coroutine starts.
     */
    fun sendBillViaApi(context: Context, mobile: String, message: String, onResult: ((Boolean, String) -> Unit)? = null) {
        val prefs = context.getSharedPreferences("api_prefs", Context.MODE_PRIVATE)
        val waUrl = prefs.getString("wa_api", "") ?: ""
        val smsUrl = prefs.getString("sms_api", "") ?: ""

        if (waUrl.isBlank() && smsUrl.isBlank()) {
            onResult?.invoke(false, "No WA API or SMS API URL configured in API Settings!")
            return
        }

        // execute() blocks, so the requests run on the IO dispatcher and not on the caller's
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            // This is true if either endpoint answers with a 2xx code. A WA 200 with an SMS 500
            // gives true with "WA API: Success (200) | SMS API: Failed (500)".
            var overallSuccess = false
            val statusList = mutableListOf<String>()

            // 1. Send WhatsApp API
            if (waUrl.isNotBlank()) {
                val finalWa = buildFinalUrl(waUrl, mobile, message)
                try {
                    // A malformed URL makes url() throw. The catch below records that as an error
                    // entry, and the SMS attempt still runs.
                    val req = Request.Builder().url(finalWa).get().build()
                    // use closes the response body after the status code is read.
                    client.newCall(req).execute().use { response ->
                        if (response.isSuccessful) {
                            overallSuccess = true
                            statusList.add("WA API: Success (${response.code})")
                        } else {
                            statusList.add("WA API: Failed (${response.code})")
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    statusList.add("WA API Error: ${e.message}")
                }
            }

            // 2. Send SMS API
            if (smsUrl.isNotBlank()) {
                // This runs only after the WhatsApp call has finished, so the two requests never
                // overlap.
                val finalSms = buildFinalUrl(smsUrl, mobile, message)
                try {
                    val req = Request.Builder().url(finalSms).get().build()
                    client.newCall(req).execute().use { response ->
                        if (response.isSuccessful) {
                            overallSuccess = true
                            statusList.add("SMS API: Success (${response.code})")
                        } else {
                            statusList.add("SMS API: Failed (${response.code})")
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    statusList.add("SMS API Error: ${e.message}")
                }
            }

            val finalStatus = statusList.joinToString(" | ")
            // The result is delivered on the main thread so the caller can update the UI directly.
            withContext(Dispatchers.Main) {
                onResult?.invoke(overallSuccess, finalStatus)
            }
        }
    }

    /**
     * onResult is called twice in the normal path: at once with a progress notice, and later with
     * the test log.
     */
    fun testApis(context: Context, onResult: (String) -> Unit) {
        val prefs = context.getSharedPreferences("api_prefs", Context.MODE_PRIVATE)
        val waUrl = prefs.getString("wa_api", "") ?: ""
        val smsUrl = prefs.getString("sms_api", "") ?: ""
        val rcUrl = prefs.getString("rc_api", "") ?: ""
        val planUrl = prefs.getString("plan_api", "") ?: ""

        if (waUrl.isBlank() && smsUrl.isBlank() && rcUrl.isBlank() && planUrl.isBlank()) {
            onResult("No API URLs saved. Please enter API URLs and click API SAVE first.")
            return
        }

        onResult("Testing APIs in background...")
        CoroutineScope(Dispatchers.IO).launch {
            // This number has exactly ten digits, so buildFinalUrl keeps it unchanged.
            val testMobile = "9999999999"
            val testMsg = "Test Message from Meri Dukaan Stock Manager"
            val logBuilder = StringBuilder()

            // Test WA API
            if (waUrl.isNotBlank()) {
                val finalWa = buildFinalUrl(waUrl, testMobile, testMsg)
                logBuilder.append("WA API: ")
                try {
                    val req = Request.Builder().url(finalWa).get().build()
                    client.newCall(req).execute().use { response ->
                        if (response.isSuccessful) logBuilder.append("SUCCESS (${response.code})\n")
                        else logBuilder.append("FAIL (${response.code})\n")
                    }
                } catch (e: Exception) {
                    logBuilder.append("ERROR: ${e.message}\n")
                }
            }

            // Test SMS API
            if (smsUrl.isNotBlank()) {
                val finalSms = buildFinalUrl(smsUrl, testMobile, testMsg)
                logBuilder.append("SMS API: ")
                try {
                    val req = Request.Builder().url(finalSms).get().build()
                    client.newCall(req).execute().use { response ->
                        if (response.isSuccessful) logBuilder.append("SUCCESS (${response.code})\n")
                        else logBuilder.append("FAIL (${response.code})\n")
                    }
                } catch (e: Exception) {
                    logBuilder.append("ERROR: ${e.message}\n")
                }
            }

            // RC/DTH API is only reported as configured, not called
            if (rcUrl.isNotBlank()) {
                // Only the saved URL is shown here; no request is made to it.
                logBuilder.append("RC+DTH API: Configured ($rcUrl)\n")
            }

            // Plan API is only reported as configured, not called
            if (planUrl.isNotBlank()) {
                logBuilder.append("Plan API: Configured ($planUrl)\n")
            }

            // trim drops the final newline, which leaves a log such as "WA API: SUCCESS (200)\nSMS
            // API: FAIL (404)".
            val finalLog = logBuilder.toString().trim()
            withContext(Dispatchers.Main) {
                onResult(if (finalLog.isBlank()) "Test complete with no active URLs" else finalLog)
            }
        }
    }
}
