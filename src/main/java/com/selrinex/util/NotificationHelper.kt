/*
 * Delivers a text to a mobile number by SMS and by WhatsApp, and posts local notifications.
 * sendNotification starts both channels at once. Each channel first tries a web API URL read from
 * UserSession: it sends a GET request and treats any 2xx status as success. If that URL is blank
 * or the call fails, it falls back to the platform SmsManager or to a wa.me link. Network work
 * runs in an IO coroutine, and results come back on the main thread, where callbacks and toasts
 * run. showNotification is separate: it registers a channel, then posts a notification to it.
 */
package com.selrinex.util

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.selrinex.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object NotificationHelper {

    /**
     * Checks the runtime grant for SEND_SMS. The native fallback in sendSmsInBackground runs only
     * when this is true, so without the grant a blank or failed web API makes the result false.
     */
    fun hasSmsPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Sends SMS invisibly in the background on IO thread.
     */
    fun sendSmsInBackground(context: Context, mobile: String, message: String, onComplete: ((Boolean) -> Unit)? = null) {
        // Keeps only the last 10 digits, so "+91 98765-43210" becomes "9876543210". Shorter input
        // passes through with its separators dropped.
        val cleanMobile = mobile.filter { it.isDigit() }.takeLast(10)
        // The SMS API URL and the key are read on the caller's thread, before the coroutine
        // starts, and the coroutine captures these values.
        val session = UserSession(context)
        val customSmsUrl = session.getSmsApiUrl()
        val apiKey = session.getApiKey()

        CoroutineScope(Dispatchers.IO).launch {
            var isSuccess = false

            // 1. If custom SMS web API url is configured, try calling it invisibly in the background
            if (customSmsUrl.isNotBlank()) {
                // callWebSmsApi returns false on any exception or on a status outside 200..299,
                // and a false result lets step 2 run.
                isSuccess = callWebSmsApi(customSmsUrl, apiKey, cleanMobile, message)
            }

            // 2. If custom URL is blank, or failed, fallback to standard native SmsManager
            if (!isSuccess && hasSmsPermission(context)) {
                try {
                    val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // If getSystemService returns null, the !! throws. The catch below handles
                        // it, so isSuccess stays false.
                        context.getSystemService(SmsManager::class.java)!!
                    } else {
                        @Suppress("DEPRECATION")
                        SmsManager.getDefault()!!
                    }
                    
                    // A single SMS holds at most 160 GSM characters, or 70 when the text needs
                    // Unicode, so longer text is split and sent as one multipart message.
                    val parts = smsManager.divideMessage(message)
                    if (parts.size > 1) {
                        // No sent or delivery intents are passed, so isSuccess only means the
                        // hand-off to SmsManager did not throw. It does not confirm delivery.
                        smsManager.sendMultipartTextMessage(cleanMobile, null, parts, null, null)
                    } else {
                        smsManager.sendTextMessage(cleanMobile, null, message, null, null)
                    }
                    isSuccess = true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // The callback is moved to the main thread so it can show a Toast. Each call invokes
            // it once, with either true or false.
            withContext(Dispatchers.Main) {
                onComplete?.invoke(isSuccess)
            }
        }
    }

    private fun callWebSmsApi(apiUrl: String, apiKey: String, mobile: String, message: String): Boolean {
        return try {
            val encodedMsg = URLEncoder.encode(message, "UTF-8")
            var fullUrlStr = apiUrl.trim()

            // Replace custom dynamic template parameters
            if (fullUrlStr.contains("[MOBILE]") || 
                fullUrlStr.contains("[PHONE]") || 
                fullUrlStr.contains("[TEXT]") || 
                fullUrlStr.contains("[MSG]") ||
                fullUrlStr.contains("[MESSAGE]")) {
                
                // [APIKEY] is replaced only when the key is non-blank. It is also not among the
                // five tokens that switch on template mode, so a URL holding only [APIKEY] takes
                // the append path.
                fullUrlStr = fullUrlStr.replace("[MOBILE]", mobile)
                fullUrlStr = fullUrlStr.replace("[PHONE]", mobile)
                fullUrlStr = fullUrlStr.replace("[TEXT]", encodedMsg)
                fullUrlStr = fullUrlStr.replace("[MESSAGE]", encodedMsg)
                fullUrlStr = fullUrlStr.replace("[MSG]", encodedMsg)
                if (apiKey.isNotBlank()) {
                    fullUrlStr = fullUrlStr.replace("[APIKEY]", apiKey)
                }
            } else {
                // Append parameters as query string
                fullUrlStr = if (fullUrlStr.contains("?")) {
                    "$fullUrlStr&mobile=$mobile&msg=$encodedMsg${if (apiKey.isNotBlank()) "&apikey=$apiKey" else ""}"
                } else {
                    "$fullUrlStr?mobile=$mobile&msg=$encodedMsg${if (apiKey.isNotBlank()) "&apikey=$apiKey" else ""}"
                }
            }

            val url = URL(fullUrlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // The response body is never read; only the status code decides the result. disconnect
            // sits in finally, so the connection is released even when reading the code throws.
            val responseCode = try { connection.responseCode } finally { connection.disconnect() }
            responseCode in 200..299
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * When a WhatsApp API URL is set, this returns before the outcome is known. Success shows a
     * toast, and failure opens the wa.me link instead.
     */
    fun openWhatsApp(context: Context, mobile: String, message: String) {
        val session = UserSession(context)
        val customWaUrl = session.getWhatsAppApiUrl()
        val apiKey = session.getApiKey()
        val cleanMobile = mobile.filter { it.isDigit() }.takeLast(10)

        if (customWaUrl.isNotBlank()) {
            // Fire invisible background API call for WhatsApp!
            CoroutineScope(Dispatchers.IO).launch {
                val success = callWebWhatsAppApi(customWaUrl, apiKey, cleanMobile, message)
                withContext(Dispatchers.Main) {
                    if (success) {
                        Toast.makeText(context, "WhatsApp Message Sent via Single Link API!", Toast.LENGTH_SHORT).show()
                    } else {
                        // If failed, open WhatsApp intent as fallback!
                        launchWhatsAppIntent(context, cleanMobile, message)
                    }
                }
            }
        } else {
            // Normal intent
            launchWhatsAppIntent(context, cleanMobile, message)
        }
    }

    private fun callWebWhatsAppApi(apiUrl: String, apiKey: String, mobile: String, message: String): Boolean {
        return try {
            val encodedMsg = URLEncoder.encode(message, "UTF-8")
            var fullUrlStr = apiUrl.trim()

            if (fullUrlStr.contains("[PHONE]") || 
                fullUrlStr.contains("[MOBILE]") || 
                fullUrlStr.contains("[TEXT]") || 
                fullUrlStr.contains("[MSG]") ||
                fullUrlStr.contains("[MESSAGE]")) {
                
                // Unlike the SMS API, [PHONE] here gets a 91 prefix while [MOBILE] stays at ten
                // digits. For example, 9876543210 becomes 919876543210 for [PHONE].
                fullUrlStr = fullUrlStr.replace("[PHONE]", "91$mobile")
                fullUrlStr = fullUrlStr.replace("[MOBILE]", mobile)
                fullUrlStr = fullUrlStr.replace("[TEXT]", encodedMsg)
                fullUrlStr = fullUrlStr.replace("[MESSAGE]", encodedMsg)
                fullUrlStr = fullUrlStr.replace("[MSG]", encodedMsg)
                if (apiKey.isNotBlank()) {
                    fullUrlStr = fullUrlStr.replace("[APIKEY]", apiKey)
                }
            } else {
                // Not a placeholder, append dynamic query params
                fullUrlStr = if (fullUrlStr.contains("?")) {
                    "$fullUrlStr&phone=91$mobile&message=$encodedMsg${if (apiKey.isNotBlank()) "&apikey=$apiKey" else ""}"
                } else {
                    "$fullUrlStr?phone=91$mobile&message=$encodedMsg${if (apiKey.isNotBlank()) "&apikey=$apiKey" else ""}"
                }
            }

            val url = URL(fullUrlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            val responseCode = try { connection.responseCode } finally { connection.disconnect() }
            responseCode in 200..299
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun launchWhatsAppIntent(context: Context, cleanMobile: String, message: String) {
        try {
            val encodedMsg = URLEncoder.encode(message, "UTF-8")
            val url = "https://wa.me/91$cleanMobile?text=$encodedMsg"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                // setPackage limits the intent to com.whatsapp. If no such app can handle it,
                // startActivity throws, and the catch retries without a package so any handler,
                // such as a browser, can open the link.
                intent.setPackage("com.whatsapp")
                context.startActivity(intent)
            } catch (e: Exception) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(browserIntent)
            }
        } catch (e: Exception) {
            // The outer catch also covers a failing browser fallback or an encoding error, and
            // reports it with a toast.
            e.printStackTrace()
            Toast.makeText(context, "WhatsApp launch error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    fun showNotification(context: Context, title: String, message: String) {
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The builder below must use the same id as the channel, or on Android O and later the
            // notification has no channel to post to.
            val channelId = "recharge_notifications"

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    channelId,
                    "Recharge Notifications",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Notifications for Mobile & DTH Recharges"
                    enableVibration(true)
                }
                // Calling this again with an existing id does not create a second channel, so it
                // runs on every call.
                notificationManager.createNotificationChannel(channel)
            }

            val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .build()

            // The id is the current time in milliseconds cut to an Int, so each call usually gets
            // a new id and earlier notifications stay. Two calls in the same millisecond share an
            // id, and the second replaces the first.
            notificationManager.notify(System.currentTimeMillis().toInt(), notification)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The SMS and WhatsApp paths start independently and neither waits for the other, so both can
     * deliver. Only a successful SMS is reported; a failed SMS is silent.
     */
    fun sendNotification(context: Context, mobile: String, message: String) {
        // Try sending invisibly in background
        sendSmsInBackground(context, mobile, message) { smsSuccess ->
            if (smsSuccess) {
                Toast.makeText(context, "Background SMS Sent!", Toast.LENGTH_SHORT).show()
            }
        }

        // Open native whatsapp or background WA single API
        openWhatsApp(context, mobile, message)
    }
}
