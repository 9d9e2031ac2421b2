/*
 * Wraps the "StockManagerPrefs" file, which holds the login session, URL-based API settings, cloud
 * API keys and shop details as plain entries. Each save writes its group through one editor and
 * apply(), so getters see the new values at once while the disk write finishes in the background.
 */
package com.selrinex.util

import android.content.Context
import android.content.SharedPreferences

class UserSession(context: Context) {

    /**
     * This file is separate from the StockPrefs and api_prefs files, so values saved here are not
     * read by UnifiedSender or ShopUtils.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("StockManagerPrefs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_USER_MOBILE = "user_mobile"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_ROLE = "user_role"
        
        // API Config Keys
        private const val KEY_SMS_API_URL = "sms_api_url"
        private const val KEY_WHATSAPP_API_URL = "whatsapp_api_url"
        private const val KEY_API_KEY = "api_key"
        
        // Cloud API Config Keys (Fast2SMS & WhatsApp Token)
        private const val KEY_FAST2SMS_API_KEY = "fast2sms_api_key"
        private const val KEY_WHATSAPP_TOKEN = "whatsapp_token"
        private const val KEY_PHONE_ID = "phone_id"
    }

    /**
     * Only this save sets the logged-in flag; saveLoggedInMobile writes the same mobile key but
     * leaves the flag unchanged.
     */
    fun saveSession(mobile: String, name: String, role: String) {
        prefs.edit()
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .putString(KEY_USER_MOBILE, mobile)
            .putString(KEY_USER_NAME, name)
            .putString(KEY_USER_ROLE, role)
            .apply()
    }

    fun saveApiConfig(smsUrl: String, waUrl: String, apiKey: String) {
        prefs.edit()
            .putString(KEY_SMS_API_URL, smsUrl)
            .putString(KEY_WHATSAPP_API_URL, waUrl)
            .putString(KEY_API_KEY, apiKey)
            .apply()
    }

    fun saveCloudApiConfig(fast2SmsKey: String, waToken: String, phoneId: String) {
        prefs.edit()
            .putString(KEY_FAST2SMS_API_KEY, fast2SmsKey)
            .putString(KEY_WHATSAPP_TOKEN, waToken)
            .putString(KEY_PHONE_ID, phoneId)
            .apply()
    }

    /**
     * clear() removes every entry in the file, API settings and shop details included, not just
     * the login keys.
     */
    fun clearSession() {
        prefs.edit().clear().apply()
    }

    fun saveLoggedInMobile(mobile: String) {
        prefs.edit().putString(KEY_USER_MOBILE, mobile).apply()
    }

    /**
     * Reads the same key as getUserMobile, so the two always return the same value.
     */
    fun getLoggedInMobile(): String {
        return prefs.getString(KEY_USER_MOBILE, "") ?: ""
    }

    /**
     * These keys are plain literals, not companion constants, so a renamed key must also be
     * changed in its getter.
     */
    fun saveShopDetails(shopName: String, ownerName: String, email: String, address: String, pinCode: String) {
        prefs.edit()
            .putString("shop_name", shopName)
            .putString("owner_name", ownerName)
            .putString("email", email)
            .putString("address", address)
            .putString("pin_code", pinCode)
            .apply()
    }

    fun getShopName(): String {
        return prefs.getString("shop_name", "") ?: ""
    }

    fun getOwnerName(): String {
        // Until shop details are saved, this falls back to the stored user name, which itself
        // defaults to "".
        return prefs.getString("owner_name", getUserName()) ?: getUserName()
    }

    fun getEmail(): String {
        return prefs.getString("email", "") ?: ""
    }

    fun getAddress(): String {
        return prefs.getString("address", "") ?: ""
    }

    fun getPinCode(): String {
        return prefs.getString("pin_code", "") ?: ""
    }

    fun isLoggedIn(): Boolean = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
    fun getUserMobile(): String = prefs.getString(KEY_USER_MOBILE, "") ?: ""
    fun getUserName(): String = prefs.getString(KEY_USER_NAME, "") ?: ""
    /**
     * With no saved role, callers get "AGENT".
     */
    fun getUserRole(): String = prefs.getString(KEY_USER_ROLE, "AGENT") ?: "AGENT"

    fun getSmsApiUrl(): String = prefs.getString(KEY_SMS_API_URL, "") ?: ""
    fun getWhatsAppApiUrl(): String = prefs.getString(KEY_WHATSAPP_API_URL, "") ?: ""
    fun getApiKey(): String = prefs.getString(KEY_API_KEY, "") ?: ""

    fun getFast2SmsApiKey(): String = prefs.getString(KEY_FAST2SMS_API_KEY, "") ?: ""
    fun getWhatsAppToken(): String = prefs.getString(KEY_WHATSAPP_TOKEN, "") ?: ""
    fun getPhoneId(): String = prefs.getString(KEY_PHONE_ID, "") ?: ""
}
