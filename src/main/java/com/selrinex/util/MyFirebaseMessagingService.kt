/*
 * Keeps the admin device's push token in Firestore and turns each incoming push into a
 * notification that opens the admin panel on the agent's chat. saveAdminFcmToken fetches the
 * current token on demand. onNewToken stores a refreshed token only while the local session role
 * is ADMIN. Both go through storeAdminToken, which merges into admin_tokens/main_admin.
 * onMessageReceived takes its title, body and agentMobile from the push, wraps an
 * AdminPanelActivity intent in a PendingIntent and posts it on a high-importance channel.
 */
package com.selrinex.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.selrinex.AdminPanelActivity
import com.selrinex.R

/**
 * Chat push for the admin: keeps the admin's device token in admin_tokens/main_admin (read by
 * AgentChatScreen) and shows each pushed chat message as a notification that opens that agent's
 * chat in AdminPanelActivity.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /** Takes this device's token from FirebaseMessaging and stores it for the admin. */
        fun saveAdminFcmToken() {
            // The try catches exceptions thrown while starting the request; failures of the
            // request itself arrive through the failure listener and are only logged.
            try {
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { token -> storeAdminToken(token) }
                    .addOnFailureListener { e -> Log.e("FCM", "Token fetch failed: ${e.message}") }
            } catch (e: Exception) {
                Log.e("FCM", "Token error: ${e.message}")
            }
        }

        private fun storeAdminToken(token: String) {
            // A blank token is skipped so the stored one is not overwritten with nothing.
            if (token.isBlank()) return
            // Merge replaces only the "token" field of the single shared admin document.
            FirebaseFirestore.getInstance().collection("admin_tokens").document("main_admin")
                .set(hashMapOf<String, Any>("token" to token), SetOptions.merge())
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the admin's device receives chat pushes
        if (UserSession(this).getUserRole() == "ADMIN") storeAdminToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // The notification payload takes priority over the data payload, and fixed text is the
        // last fallback.
        val title = message.notification?.title ?: message.data["title"] ?: "New Message"
        val body = message.notification?.body ?: message.data["body"] ?: ""
        // A push without agentMobile yields an empty string, which is still put into the intent.
        val agentMobile = message.data["agentMobile"] ?: ""

        // Single top: an open admin panel gets the agent in onNewIntent
        val intent = Intent(this, AdminPanelActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("agentMobile", agentMobile)
        }
        // The request code comes from the agent's mobile, so each agent gets a separate
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing one for the same
        // agent. Pushes without a mobile all share one.
        val pendingIntent = PendingIntent.getActivity(
            this, agentMobile.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "chat_notifications"
        // Notification channels exist only from API 26; the channel is created again on every
        // message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(channelId, "Chat Notifications", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // The id is the current time in milliseconds cut to Int, so successive notifications
        // usually get different ids and stack instead of replacing each other.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
