/*
 * Connects an agent's recharge screens to Firestore, a local database helper and an HTTP recharge
 * service. The agent's mobile number keys the cached wallet balance, the wallet listeners and the
 * per-agent history path. It comes from the session or from one of two preference files.
 * executeRecharge checks the cached balance and loads the API config. It then fills a URL
 * template, calls the service off the main thread, sorts the reply into success, pending or
 * failure, stores the record and deducts the wallet only on success. The operator, circle and plan
 * lookups fall back to local data when the service gives nothing, and the listener methods return
 * registrations that the caller must remove.
 */
package com.selrinex.recharge

import android.content.Context
import android.media.RingtoneManager
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.util.NotificationHelper
import com.selrinex.util.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID

class RechargeRepository(private val context: Context) {
    private val firestore = FirebaseFirestore.getInstance()
    private val dbHelper = DatabaseHelper(context)
    private val session = UserSession(context)
    /**
     * One OkHttpClient serves every request made by this repository, so the requests share its
     * connection pool.
     */
    private val httpClient = OkHttpClient()

    /**
     * Keeps the first non-blank source in this order: the session user mobile, the session
     * logged-in mobile, the StockManager preferences, then the StockManagerPrefs preferences.
     */
    fun getAgentMobile(): String {
        val m1 = session.getUserMobile()
        val m2 = if (m1.isNullOrBlank()) session.getLoggedInMobile() else m1
        val m3 = if (m2.isNullOrBlank()) {
            val prefs = context.getSharedPreferences("StockManager", Context.MODE_PRIVATE)
            // The "user_mobile" value is only the getString default, so it is used only when
            // "mobile" is absent, not when "mobile" is stored blank; the second file below checks
            // the two keys in the opposite order.
            prefs.getString("mobile", prefs.getString("user_mobile", "") ?: "") ?: ""
        } else m2
        val m4 = if (m3.isNullOrBlank()) {
            val prefs = context.getSharedPreferences("StockManagerPrefs", Context.MODE_PRIVATE)
            prefs.getString("user_mobile", prefs.getString("mobile", "") ?: "") ?: ""
        } else m3
        // Normalize to the last 10 digits
        return m4.trim().takeLast(10)
    }


    // Local Database Helpers
    fun getWalletBalance(): Double {
        // A blank mobile gives 0.0 without touching the database, so executeRecharge then rejects
        // any positive amount.
        val mobile = getAgentMobile()
        return if (mobile.isNotBlank()) dbHelper.getAgentWalletBalance(mobile) else 0.0
    }

    // Real-time Firebase Wallet Listener; the caller removes the returned registrations when it is done
    fun listenAgentWallet(onWalletUpdate: (Double) -> Unit): List<ListenerRegistration> {
        val mob = getAgentMobile()
        
        // With no mobile there is no document to watch. The caller gets one update from
        // getWalletBalance, which is 0.0 here because it sees the same blank number, and an empty
        // list to remove.
        if (mob.isBlank()) {
            Log.d("WALLET_SYNC", "getAgentMobile() is blank!")
            onWalletUpdate(getWalletBalance())
            return emptyList()
        }

        // 1. Listen to users/{mobile}
        val usersListener = firestore.collection("users").document(mob).addSnapshotListener { doc, e ->
            if (e == null && doc != null && doc.exists()) {
                // The users document is checked for wallet, then walletBalance, then balance,
                // while the agents listener checks walletBalance first. A string "250.5" parses to
                // 250.5. An unparsable string or a missing field becomes 0.0, which passes the
                // check below and is written to the cached balance.
                val raw = doc.get("wallet") ?: doc.get("walletBalance") ?: doc.get("balance")
                val bal = when(raw) {
                    is Number -> raw.toDouble()
                    is String -> raw.toDoubleOrNull() ?: 0.0
                    else -> 0.0
                }
                Log.d("WALLET_SYNC", "Listening for $mob in users, found: $bal, docExists: ${doc.exists()}")
                // Only negative values are dropped. Both listeners write the same local row, so
                // whichever snapshot arrives last sets the cached and reported balance.
                if (bal >= 0) {
                    dbHelper.setAgentWalletBalance(mob, bal)
                    onWalletUpdate(bal)
                }
            } else {
                Log.d("WALLET_SYNC", "users/$mob docExists: ${doc?.exists()}")
            }
        }

        // 2. Listen to agents/{mobile}
        val agentsListener = firestore.collection("agents").document(mob).addSnapshotListener { doc, e ->
            if (e == null && doc != null && doc.exists()) {
                val raw = doc.get("walletBalance") ?: doc.get("wallet") ?: doc.get("balance")
                val bal = when(raw) {
                    is Number -> raw.toDouble()
                    is String -> raw.toDoubleOrNull() ?: 0.0
                    else -> 0.0
                }
                Log.d("WALLET_SYNC", "Listening for $mob in agents, found: $bal, docExists: ${doc.exists()}")
                if (bal >= 0) {
                    dbHelper.setAgentWalletBalance(mob, bal)
                    onWalletUpdate(bal)
                }
            } else {
                Log.d("WALLET_SYNC", "agents/$mob docExists: ${doc?.exists()}")
            }
        }
        // Removing only one of these leaves the other still writing the local balance and calling
        // onWalletUpdate.
        return listOf(usersListener, agentsListener)
    }


    // Play Sound
    fun playNotificationSound() {
        // Errors from looking up or playing the ringtone are printed and swallowed, so they do not
        // propagate into executeRecharge.
        try {
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            RingtoneManager.getRingtone(context, notification)?.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Firebase API config
    fun fetchApiConfig(onResult: (RechargeApiConfig) -> Unit) {
        // recharge_config/api is read only when admin_settings/recharge_api does not exist. A
        // failed read of either document gives the default RechargeApiConfig() without trying the
        // other one.
        firestore.collection("admin_settings").document("recharge_api").get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) {
                    val url = doc.getString("apiUrl") ?: "https://acme-topup.example/ApiService/?userid={key}&pass={pass}&mob={mobile}&opt={operator}&amt={amount}&agentid={txnid}&fmt=JSON"
                    // This document accepts key or apiKey, and pass or apiPass. The
                    // recharge_config fallback reads only the api-prefixed names, and
                    // saveApiConfig writes both spellings so either reader finds them.
                    val key = doc.getString("key") ?: doc.getString("apiKey") ?: "API_KEY_PLACEHOLDER"
                    val pass = doc.getString("pass") ?: doc.getString("apiPass") ?: "API_PASS_PLACEHOLDER"
                    // The stored isEnabled field is not read, so any document that is found yields
                    // a config built with true.
                    onResult(RechargeApiConfig(url, key, pass, true))
                } else {
                    firestore.collection("recharge_config").document("api").get()
                        .addOnSuccessListener { d2 ->
                            if (d2.exists()) {
                                val url = d2.getString("apiUrl") ?: "https://acme-topup.example/ApiService/?userid={key}&pass={pass}&mob={mobile}&opt={operator}&amt={amount}&agentid={txnid}&fmt=JSON"
                                val key = d2.getString("apiKey") ?: "API_KEY_PLACEHOLDER"
                                val pass = d2.getString("apiPass") ?: "API_PASS_PLACEHOLDER"
                                onResult(RechargeApiConfig(url, key, pass, true))
                            } else {
                                onResult(RechargeApiConfig())
                            }
                        }
                        .addOnFailureListener { onResult(RechargeApiConfig()) }
                }
            }
            .addOnFailureListener { onResult(RechargeApiConfig()) }
    }

    /**
     * The same trimmed map goes to both config documents so they stay identical. updatedAt is
     * epoch milliseconds.
     */
    fun saveApiConfig(config: RechargeApiConfig, onResult: (Boolean, String) -> Unit) {
        val map = hashMapOf<String, Any>(
            "apiUrl" to config.apiUrl.trim(),
            "apiKey" to config.apiKey.trim(),
            "key" to config.apiKey.trim(),
            "apiPass" to config.apiPass.trim(),
            "pass" to config.apiPass.trim(),
            "isEnabled" to config.isEnabled,
            "updatedAt" to System.currentTimeMillis()
        )
        // Saved only once both copies are written, as fetchApiConfig reads admin_settings first.
        Tasks.whenAll(
            firestore.collection("admin_settings").document("recharge_api").set(map),
            firestore.collection("recharge_config").document("api").set(map)
        )
            .addOnSuccessListener {
                onResult(true, "Acme Topup API Settings Saved!")
            }
            .addOnFailureListener { e ->
                onResult(false, "Save Failed: ${e.message}")
            }
    }

    // Live Recharge Execution
    fun executeRecharge(
        customerName: String,
        mobile: String,
        operator: String,
        circle: String,
        amount: Double,
        isDth: Boolean = false,
        onResult: (Boolean, String, RechargeItem?, Boolean) -> Unit
    ) {
        val agentMob = getAgentMobile()
        // The check uses the locally cached balance, so it is as current as the last listener
        // update or local write.
        val currentBal = getWalletBalance()

        if (currentBal < amount) {
            // toInt truncates, so a balance of 99.9 is shown as ₹99.
            onResult(false, "Insufficient Wallet Balance! Available: ₹${currentBal.toInt()}", null, false)
            return
        }

        fetchApiConfig { config ->
            val transactionId = "TXN" + System.currentTimeMillis()
            // transactionId is time-based and goes to the service. The random recordId is the
            // Firestore document id in both record locations.
            val recordId = UUID.randomUUID().toString()

            val optCode = OperatorCodes.getOptCode(operator, isDth)
            // A blank configured key or pass is replaced by a built-in default before
            // substitution.
            val finalKey = config.apiKey.takeIf { it.isNotBlank() } ?: "API_KEY_PLACEHOLDER"
            val finalPass = config.apiPass.takeIf { it.isNotBlank() } ?: "API_PASS_PLACEHOLDER"

            // The HTTP call blocks, so it runs on the IO dispatcher. This scope is not tied to any
            // lifecycle, so the work continues after the caller is gone.
            CoroutineScope(Dispatchers.IO).launch {
                var resultSuccess = false
                var resultPending = false
                var resultInvalidIP = false
                var resultResponseText = "Recharge Engine Executed"
                var resultOpid = ""

                // The typed number is encoded, so it can't add or override query parameters.
                val encodedMobile = URLEncoder.encode(mobile, "UTF-8")
                // The replacements run in sequence, and each value also replaces some fixed
                // literal strings, so a template with literal text in those places is still
                // filled. The amount is truncated: 149.75 becomes "149".
                val finalUrl = config.apiUrl
                    .replace("{key}", finalKey)
                    .replace("{userid}", finalKey)
                    .replace("YOUR_ID", finalKey)
                    .replace("{pass}", finalPass)
                    .replace("YOUR_PASS", finalPass)
                    .replace("{mobile}", encodedMobile)
                    .replace("9876543210", encodedMobile)
                    .replace("{operator}", optCode)
                    .replace("{opt}", optCode)
                    .replace("OPCODE", optCode)
                    .replace("{amount}", amount.toInt().toString())
                    .replace("{amt}", amount.toInt().toString())
                    .replace("amt=100", "amt=${amount.toInt()}")
                    .replace("{circle}", circle)
                    .replace("{txnid}", transactionId)
                    .replace("{agentid}", transactionId)
                    .replace("REQ12345", transactionId)

                // Credentials are masked before logging
                Log.d("RECH_API_URL", finalUrl.replace(finalKey, "****").replace(finalPass, "****"))

                // Any I/O exception, and an invalid URL rejected by Request.Builder, lands in the
                // outer catch. That catch marks the recharge FAILED and uses the exception message
                // as the response text.
                try {
                    val request = Request.Builder().url(finalUrl).build()
                    httpClient.newCall(request).execute().use { response ->
                        val body = response.body?.string() ?: ""
                        Log.d("RECH_API_RESP", body)

                        try {
                            // A body that is not a JSON object throws here and is handled by the
                            // plain-text branch.
                            val parsedJson = JSONObject(body)
                            // The root locale keeps upper-casing independent of the device
                            // language.
                            val statusStr = parsedJson.optString("status", "").uppercase(Locale.ROOT)
                            // opid falls back to op_id. The message falls back to msg and then to
                            // the raw body.
                            resultOpid = parsedJson.optString("opid", parsedJson.optString("op_id", ""))
                            resultResponseText = parsedJson.optString("message", parsedJson.optString("msg", body))
                            
                            // SUCCESS must not follow a letter, so UNSUCCESSFUL fails while
                            // TXN_SUCCESS passes. The codes "1" and "00" also count as success.
                            if (Regex("(?<![A-Z])SUCCESS").containsMatchIn(statusStr) || statusStr == "1" || statusStr == "00") {
                                resultSuccess = true
                            } else if (statusStr.contains("PENDING")) {
                                // A pending result is saved as PENDING, deducts nothing and is
                                // reported to the caller as not successful.
                                resultPending = true
                            } else {
                                resultSuccess = false
                                // "ip" must stand alone, so "invalid ip" sets the flag but "ship"
                                // or "tip" does not. The flag is only handed to onResult and does
                                // not change the saved status.
                                if (resultResponseText.lowercase(Locale.ROOT).contains("invalid access") || Regex("(?<![a-z])ip(?![a-z])").containsMatchIn(resultResponseText.lowercase(Locale.ROOT))) {
                                    resultInvalidIP = true
                                }
                            }
                        } catch (e: Exception) {
                            // Not JSON: inspect the plain text response
                            val lowerBody = body.lowercase(Locale.ROOT)
                            // "success" not preceded by a letter, so "unsuccessful" is a failure.
                            if (Regex("(?<![a-z])success").containsMatchIn(lowerBody)) {
                                resultSuccess = true
                            } else if (lowerBody.contains("invalid access") || Regex("(?<![a-z])ip(?![a-z])").containsMatchIn(lowerBody)) {
                                resultSuccess = false
                                resultInvalidIP = true
                            } else {
                                resultSuccess = false
                            }
                            // Only the first 150 characters of a non-JSON body are kept. This
                            // branch never yields PENDING.
                            resultResponseText = body.take(150)
                        }
                    }
                } catch (e: Exception) {
                    resultSuccess = false
                    resultResponseText = "API Exception: ${e.message}"
                }

                // Save the recharge record to the shared collection and the agent's history
                val finalStatus = if (resultSuccess) "SUCCESS" else if (resultPending) "PENDING" else "FAILED"
                // The record keeps the mobile number as typed, not its encoded form. agentMob was
                // captured before the config fetch.
                val rechargeItem = RechargeItem(
                    id = recordId,
                    customerName = customerName,
                    mobile = mobile,
                    operator = operator,
                    circle = circle,
                    amount = amount,
                    date = System.currentTimeMillis(),
                    status = finalStatus,
                    responseText = resultResponseText,
                    txnid = transactionId,
                    opid = resultOpid,
                    agentMobile = agentMob,
                    isDth = isDth
                )

                // The Double, Long and Boolean values are stored as Firestore numbers and
                // booleans, and listenRechargeHistory reads them back with getDouble, getLong and
                // getBoolean.
                val rechargeMap = hashMapOf<String, Any>(
                    "id" to rechargeItem.id,
                    "customerName" to rechargeItem.customerName,
                    "mobile" to rechargeItem.mobile,
                    "operator" to rechargeItem.operator,
                    "circle" to rechargeItem.circle,
                    "amount" to rechargeItem.amount,
                    "date" to rechargeItem.date,
                    "status" to rechargeItem.status,
                    "responseText" to rechargeItem.responseText,
                    "txnid" to rechargeItem.txnid,
                    "opid" to rechargeItem.opid,
                    "agentMobile" to rechargeItem.agentMobile,
                    "isDth" to rechargeItem.isDth
                )

                // Save matching record into /recharges
                firestore.collection("recharges").document(rechargeItem.id).set(rechargeMap)
                // Save matching record into /users/{mobile}/recharge_history
                if (agentMob.isNotBlank()) {
                    // The per-agent copy is skipped when no agent mobile is known. Neither set
                    // call is awaited, so onResult can fire before the writes finish.
                    firestore.collection("users").document(agentMob).collection("recharge_history").document(rechargeItem.id).set(rechargeMap)
                }

                // Deduct balance if successful!
                if (resultSuccess) {
                    // Both the local balance and agents/{mobile}.walletBalance are decremented.
                    // FieldValue.increment is applied on the server, so it combines with
                    // concurrent increments instead of overwriting them. The users document's
                    // wallet field is not touched here.
                    dbHelper.updateAgentWalletBalance(agentMob, -amount)
                    firestore.collection("agents").document(agentMob).update("walletBalance", FieldValue.increment(-amount))

                    // Play Sound & Notify
                    playNotificationSound()
                    NotificationHelper.showNotification(context, "Recharge Success! 🎉", "Recharge of ₹${amount.toInt()} for $mobile ($operator) is Successful! OPID: $resultOpid")
                }

                withContext(Dispatchers.Main) {
                    // The callback runs on the main thread. On success the caller gets a fixed
                    // message instead of the service text.
                    onResult(resultSuccess, if (resultSuccess) "Recharge Successful for $mobile!" else resultResponseText, rechargeItem, resultInvalidIP)
                }
            }
        }
    }

    // Operator Circle Fetch API
    fun fetchOperatorAndCircle(mobile: String, onResult: (String, String) -> Unit) {
        // The lookup call blocks, so it runs on the IO dispatcher and delivers its result back on
        // the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            var fetchedOp = ""
            var fetchedCircle = ""
            try {
                val fetchUrl = "https://acme-topup.example/ApiService/OperatorFetch.php?mobile=${URLEncoder.encode(mobile, "UTF-8")}"
                val request = Request.Builder().url(fetchUrl).build()
                httpClient.newCall(request).execute().use { response ->
                    val body = response.body?.string() ?: ""
                    // A non-2xx status or an empty body leaves both values blank. A parse error is
                    // caught below and also leaves them blank.
                    if (response.isSuccessful && body.isNotBlank()) {
                        val json = JSONObject(body)
                        // operator falls back to Company, and circle falls back to Location.
                        fetchedOp = json.optString("operator", json.optString("Company", ""))
                        fetchedCircle = json.optString("circle", json.optString("Location", ""))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Fall back to local detection when the API gives no operator
            if (fetchedOp.isBlank()) {
                val detected = CircleCodes.detectOperatorAndCircle(mobile)
                fetchedOp = detected.first
                fetchedCircle = detected.second
            }

            withContext(Dispatchers.Main) {
                onResult(fetchedOp, fetchedCircle)
            }
        }
    }

    // Fetch Plan Offer Details
    fun fetchPlanOffers(operator: String, circle: String, onResult: (List<PlanOfferItem>) -> Unit) {
        val optCode = OperatorCodes.getOptCode(operator)
        val circCode = CircleCodes.getCircleCode(circle)

        CoroutineScope(Dispatchers.IO).launch {
            val plans = mutableListOf<PlanOfferItem>()

            try {
                val fetchUrl = "https://acme-topup.example/ApiService/PlanAPI.php?operator=$optCode&circle=$circCode"
                val request = Request.Builder().url(fetchUrl).build()
                httpClient.newCall(request).execute().use { response ->
                    val body = response.body?.string() ?: ""
                    if (response.isSuccessful && body.isNotBlank()) {
                        val json = JSONObject(body)
                        // Plans come from a "plans" array, or from "data" when "plans" is absent.
                        val dataArray = json.optJSONArray("plans") ?: json.optJSONArray("data")
                        if (dataArray != null) {
                            for (i in 0 until dataArray.length()) {
                                // A non-object element throws and ends the loop. Plans parsed
                                // before it are kept, and the fallback list below is used only
                                // when none were parsed.
                                val obj = dataArray.getJSONObject(i)
                                // Each field tries a second key and then a fixed default. An
                                // object with none of these keys becomes a "199", "28 Days" entry.
                                plans.add(PlanOfferItem(
                                    amount = obj.optString("rs", obj.optString("amount", "199")),
                                    validity = obj.optString("validity", "28 Days"),
                                    description = obj.optString("desc", obj.optString("description", "Unlimited Calls + Data"))
                                ))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Fall back to built-in sample plans
            if (plans.isEmpty()) {
                // The built-in list is the same for every operator and circle.
                plans.addAll(listOf(
                    PlanOfferItem("149", "20 Days", "1 GB/Day, Unlimited Calls + 100 SMS/Day"),
                    PlanOfferItem("199", "28 Days", "1.5 GB/Day, Unlimited Calls + 100 SMS/Day"),
                    PlanOfferItem("239", "28 Days", "1.5 GB/Day, 5G Unlimited Data + Free HelloTunes"),
                    PlanOfferItem("299", "28 Days", "2 GB/Day, Unlimited Calls + Hotstar/Prime Mobile"),
                    PlanOfferItem("399", "56 Days", "1.5 GB/Day, Unlimited Calls + 100 SMS/Day"),
                    PlanOfferItem("666", "84 Days", "1.5 GB/Day, Unlimited Calls + 100 SMS/Day"),
                    PlanOfferItem("719", "84 Days", "2 GB/Day, Unlimited Calls + 100 SMS/Day"),
                    PlanOfferItem("2999", "365 Days", "2.5 GB/Day, 365 Days Unlimited Calls")
                ))
            }

            withContext(Dispatchers.Main) {
                onResult(plans)
            }
        }
    }

    // Listen to History Feed; the caller removes the returned registration when it is done
    fun listenRechargeHistory(agentMobile: String, onResult: (List<RechargeItem>) -> Unit): ListenerRegistration {
        // A blank agent mobile selects every record in the recharges collection instead of only
        // one agent's records.
        val query = if (agentMobile.isNotBlank()) {
            firestore.collection("recharges").whereEqualTo("agentMobile", agentMobile)
        } else {
            firestore.collection("recharges")
        }

        return query.addSnapshotListener { snapshots, error ->
            if (error == null && snapshots != null) {
                // Missing fields get defaults. A record without a status shows as SUCCESS, and one
                // without a date takes the current time, which puts it first after sorting.
                val list = snapshots.documents.map { doc ->
                    RechargeItem(
                        id = doc.getString("id") ?: doc.id,
                        customerName = doc.getString("customerName") ?: "",
                        mobile = doc.getString("mobile") ?: "",
                        operator = doc.getString("operator") ?: "",
                        circle = doc.getString("circle") ?: "General",
                        amount = doc.getDouble("amount") ?: 0.0,
                        date = doc.getLong("date") ?: System.currentTimeMillis(),
                        status = doc.getString("status") ?: "SUCCESS",
                        responseText = doc.getString("responseText") ?: "",
                        txnid = doc.getString("txnid") ?: "",
                        opid = doc.getString("opid") ?: "",
                        agentMobile = doc.getString("agentMobile") ?: "",
                        isDth = doc.getBoolean("isDth") ?: false
                    )
                }
                // The query has no ordering, so the list is sorted here, newest first.
                onResult(list.sortedByDescending { it.date })
            } else {
                // A listener error delivers an empty list, which clears the feed instead of
                // leaving old entries shown.
                onResult(emptyList())
            }
        }
    }

    /**
     * Only the shared recharges document is deleted. The copy under
     * users/{mobile}/recharge_history remains.
     */
    fun deleteRechargeHistory(id: String, onResult: (Boolean) -> Unit) {
        firestore.collection("recharges").document(id).delete()
            .addOnSuccessListener { onResult(true) }
            .addOnFailureListener { onResult(false) }
    }
}
