/*
 * Wraps three outbound HTTP calls behind callbacks: a Gemini product category and price
 * suggestion, an SMS send through Fast2SMS, and a WhatsApp Cloud API text message. Each entry
 * point launches a coroutine on Dispatchers.IO that runs a blocking OkHttp call, then switches to
 * Dispatchers.Main to hand back a success flag and a message. All three share the single
 * OkHttpClient held by this object. The Gemini path can also return a parsed GeminiSuggestion, and
 * it rejects a blank name or missing key before any coroutine starts.
 */
package com.selrora.v2

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object ApiHelper {
    /**
     * One client shared by every request, so OkHttp's connection pool and dispatcher are reused
     * across all calls.
     */
    private val client = OkHttpClient()

    /**
     * A blank name or a missing key calls onResult straight away on the caller's thread; every
     * other outcome arrives on the main thread after the model loop.
     */
    fun callGeminiApi(context: Context, productName: String, onResult: (Boolean, String, GeminiSuggestion?) -> Unit) {
        val prodName = productName.trim()
        if (prodName.isBlank()) {
            onResult(false, "Product Name pehle likhein", null)
            return
        }

        // The key is looked up in StockPrefs first, and only a blank result there falls through to
        // api_prefs.
        val prefs = context.getSharedPreferences("StockPrefs", Context.MODE_PRIVATE)
        var apiKey = prefs.getString("GEMINI_KEY", "") ?: ""
        if (apiKey.isBlank()) {
            val apiPrefs = context.getSharedPreferences("api_prefs", Context.MODE_PRIVATE)
            // "GEMINI_KEY" wins, "ai_key" is only the fallback default
            apiKey = apiPrefs.getString("GEMINI_KEY", apiPrefs.getString("ai_key", "") ?: "") ?: ""
        }

        if (apiKey.isBlank()) {
            onResult(false, "Pahle Admin Panel me AI Key dalo", null)
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            // Models are tried in list order, and the first one that yields a parsed suggestion
            // ends the loop.
            val models = listOf("gemini-2.5-flash", "gemini-flash-latest", "gemini-pro-latest", "gemini-1.5-flash", "gemini-2.0-flash")
            val jsonType = "application/json; charset=utf-8".toMediaTypeOrNull()
            
            var success = false
            var finalMsg = ""
            var suggestion: GeminiSuggestion? = null

            for (model in models) {
                val url = "https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent?key=$apiKey"
                
                // The prompt asks for a JSON object whose keys match the ones read back when the
                // reply is parsed below.
                val promptText = "For mobile shop product '$prodName' which is $prodName, suggest category, purchase price, selling price in India in JSON format like {\"category\": \"Folder\", \"purchasePrice\": \"800\", \"sellingPrice\": \"1200\"}"
                val requestJson = JSONObject().put("contents", JSONArray().put(JSONObject().put("parts", JSONArray().put(JSONObject().put("text", promptText)))))
                val requestBody = requestJson.toString().toRequestBody(jsonType)

                val request = Request.Builder().url(url).post(requestBody).build()

                try {
                    client.newCall(request).execute().use { response ->
                        val responseBodyStr = response.body?.string() ?: ""
                        
                        if (response.isSuccessful) {
                            val jsonResponse = JSONObject(responseBodyStr)
                            // Reads candidates[0].content.parts[0].text and strips markdown
                            // fences, so "```json {...} ```" becomes "{...}" before parsing.
                            val responseText = jsonResponse.getJSONArray("candidates")
                                .getJSONObject(0)
                                .getJSONObject("content")
                                .getJSONArray("parts")
                                .getJSONObject(0)
                                .getString("text")
                                .replace("```json", "").replace("```", "").trim()

                            // Reply text that is not a JSON object throws here; the catch below
                            // records it and the loop goes on to the next model.
                            val resultObj = JSONObject(responseText)
                            // Missing keys fall back to "General", "100" and "150"; prices stay
                            // strings exactly as the model wrote them.
                            suggestion = GeminiSuggestion(
                                resultObj.optString("category", "General"),
                                resultObj.optString("purchasePrice", "100"),
                                resultObj.optString("sellingPrice", "150")
                            )
                            success = true
                            finalMsg = "AI Suggestions Applied ✨"
                            break
                        } else {
                            // A non-2xx status does not throw, so the code and body are logged and
                            // the next model is tried.
                            finalMsg = "AI Response Fail (${response.code})"
                            Log.e("GeminiAPI", "Error: $responseBodyStr")
                        }
                    }
                } catch (e: Exception) {
                    // finalMsg is overwritten on each failure, so if every model fails the caller
                    // sees only the last attempt's message, with success false and a null
                    // suggestion.
                    finalMsg = "AI Error: ${e.message}"
                    Log.e("GeminiAPI", "Exception ($model): ${e.message}", e)
                }
            }

            // Delivers on the main thread so the callback can update UI directly.
            withContext(Dispatchers.Main) {
                onResult(success, finalMsg, suggestion)
            }
        }
    }

    // Fast2SMS API call
    fun sendSmsViaFast2Sms(mobile: String, msg: String, apiKey: String, onResult: ((Boolean, String) -> Unit)? = null) {
        // Keeps the last 10 digits, e.g. "+91 12345-67890" gives "1234567890"; shorter input
        // keeps all its digits.
        val cleanMobile = mobile.filter { it.isDigit() }.takeLast(10)
        // The blank-key check runs inside the coroutine, so even that failure reaches the callback
        // on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            var success = false
            var result = ""
            try {
                if (apiKey.isBlank()) {
                    result = "Fast2SMS API Key missing!"
                } else {
                    // Sends the cleaned number as the form's "numbers" field along with the
                    // message and fixed language and route values.
                    val formBody = FormBody.Builder()
                        .add("message", msg)
                        .add("language", "english")
                        .add("route", "q")
                        .add("numbers", cleanMobile)
                        .build()
                    
                    val request = Request.Builder()
                        .url("https://www.fast2sms.com/dev/bulkV2")
                        .addHeader("authorization", apiKey)
                        .post(formBody)
                        .build()
                        
                    // Success means only an HTTP 2xx status; result is the raw response body,
                    // which the caller must interpret.
                    client.newCall(request).execute().use { response ->
                        result = response.body?.string() ?: ""
                        success = response.isSuccessful
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Network or I/O failures leave success false and report the exception message, or
                // a fixed fallback when it has none.
                result = e.message ?: "Fast2SMS Error"
            }
            withContext(Dispatchers.Main) {
                // The callback is optional; a null onResult makes the send fire-and-forget.
                onResult?.invoke(success, result)
            }
        }
    }

    // WhatsApp Cloud API
    fun sendWhatsAppViaCloudApi(to: String, msg: String, phoneId: String, token: String, onResult: ((Boolean, String) -> Unit)? = null) {
        // Same 10-digit trim as the SMS path; the country code is added back below.
        val cleanMobile = to.filter { it.isDigit() }.takeLast(10)
        CoroutineScope(Dispatchers.IO).launch {
            var success = false
            var result = ""
            try {
                // Both values are required, and the check happens on the IO coroutine so the
                // callback still arrives on the main thread.
                if (phoneId.isBlank() || token.isBlank()) {
                    result = "WhatsApp Phone ID or Token missing!"
                } else {
                    val json = JSONObject().apply {
                        put("messaging_product", "whatsapp")
                        // Prefixes 91 to the trimmed digits, e.g. "+91 12345-67890" becomes
                        // "1234567890" and is sent as "911234567890".
                        put("to", "91$cleanMobile")
                        put("type", "text")
                        put("text", JSONObject().put("body", msg))
                    }
                    val jsonType = "application/json; charset=utf-8".toMediaType()
                    val requestBody = json.toString().toRequestBody(jsonType)
                    
                    // The phone ID is part of the URL path, and the token goes in a Bearer
                    // Authorization header.
                    val request = Request.Builder()
                        .url("https://graph.facebook.com/v19.0/$phoneId/messages")
                        .addHeader("Authorization", "Bearer $token")
                        .post(requestBody)
                        .build()
                        
                    // As with SMS, only a 2xx status counts as success, and the raw body is passed
                    // back unparsed.
                    client.newCall(request).execute().use { response ->
                        result = response.body?.string() ?: ""
                        success = response.isSuccessful
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                result = e.message ?: "WhatsApp Cloud API Error"
            }
            withContext(Dispatchers.Main) {
                onResult?.invoke(success, result)
            }
        }
    }
}
