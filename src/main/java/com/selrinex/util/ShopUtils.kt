/*
 * Works out a shop name for display by trying, in turn, the "shopName" entry of StockPrefs, then
 * of api_prefs, then the agent row found by mobile, then StockPrefs' "ownerName", and finally "My
 * Shop". The result is written back to both files, so later calls usually stop at the first lookup
 * and skip the database.
 */
package com.selrinex.util

import android.content.Context
import com.selrinex.data.db.DatabaseHelper

object ShopUtils {
    fun getShopName(context: Context, agentMobile: String): String {
        // A blank mobile returns here, so nothing is written back to either file.
        if (agentMobile.isBlank()) return "My Shop"
        val stockPrefs = context.getSharedPreferences("StockPrefs", Context.MODE_PRIVATE)
        val apiPrefs = context.getSharedPreferences("api_prefs", Context.MODE_PRIVATE)

        var shopName = stockPrefs.getString("shopName", "") ?: ""
        if (shopName.isBlank()) {
            shopName = apiPrefs.getString("shopName", "") ?: ""
        }

        // Check if it's a brand, placeholder, or empty
        val blacklisted = listOf("zomex", "stock manager", "self", "vivo")
        // The value is trimmed and lowercased before the check, so " Vivo " is cleared too.
        if (shopName.trim().lowercase() in blacklisted) {
            shopName = ""
        }

        if (shopName.isBlank()) {
            val dbHelper = DatabaseHelper(context)
            val agent = dbHelper.getAgentByMobile(agentMobile)
            if (agent != null) {
                // Only "zomex" is rejected here, untrimmed; the other listed words pass.
                if (agent.shopName.isNotBlank() && agent.shopName.lowercase() != "zomex") {
                    shopName = agent.shopName
                } else if (agent.name.isNotBlank()) {
                    val name = agent.name.trim()
                    // A name that already has a trade word is kept, e.g. "Star Telecom"; otherwise
                    // "Star" becomes "Star Mobile".
                    shopName = if (name.lowercase().contains("shop") || 
                                  name.lowercase().contains("mobile") || 
                                  name.lowercase().contains("telecom") || 
                                  name.lowercase().contains("store") || 
                                  name.lowercase().contains("repairing")) {
                        name
                    } else {
                        "$name Mobile"
                    }
                }
            }
        }

        if (shopName.isBlank() || shopName.lowercase() == "zomex") {
            shopName = stockPrefs.getString("ownerName", "My Shop") ?: "My Shop"
        }

        // The owner-name fallback may itself be blank or "zomex", so this check always leaves a
        // usable value.
        val finalShopName = if (shopName.isNotBlank() && shopName.lowercase() != "zomex") {
            shopName
        } else {
            "My Shop"
        }

        stockPrefs.edit().putString("shopName", finalShopName).apply()
        apiPrefs.edit().putString("shopName", finalShopName).apply()
        return finalShopName
    }
}
