/*
 * Keeps a local SQLite store and Firestore in step from a WorkManager coroutine worker. The
 * companion queues the worker either every 15 minutes or once on demand, and both need a network
 * connection. doWork runs fixed phases in order: it pulls agents with their stock and bills into
 * DatabaseHelper, copies global config into shared preferences, uploads unsynced transactions,
 * pushes all local agents and products, and then archives and deletes local transactions older
 * than a year. Most phases have their own try/catch, so a failure there is logged and the later
 * phases still run. Exceptions outside those blocks reach the outer catch and turn the run into a
 * retry.
 */
package com.selrinex.util

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.SetOptions
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.Agent
import com.selrinex.data.model.Product
import com.selrinex.data.model.TransactionItem
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.tasks.await

/**
 * Runs on WorkManager's coroutine dispatcher, so the suspend calls to `await()` in doWork block
 * only this worker and not the main thread.
 */
class SyncWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    companion object {
        /**
         * The periodic and one-time requests use different unique names, so WorkManager tracks
         * them as separate chains and they may run at the same time.
         */
        private const val WORK_NAME = "StockManagerFirestoreSync"
        private const val ONE_TIME_WORK_NAME = "StockManagerFirestoreOneTimeSync"

        /**
         * Because of the KEEP policy, calling this again while the periodic work is already
         * enqueued leaves the existing schedule alone instead of restarting its 15-minute
         * interval, which is the shortest interval WorkManager allows.
         */
        fun schedulePeriodicSync(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val syncRequest = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                syncRequest
            )
        }

        /**
         * With REPLACE, a newer call cancels any pending or running one-time sync under the same
         * name and queues a fresh one, so repeated triggers never stack up.
         */
        fun triggerOneTimeSync(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val syncRequest = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                ONE_TIME_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                syncRequest
            )
        }
    }

    override suspend fun doWork(): Result {
        try {
            // A new helper is opened on each run, and every database read and write below goes
            // through it.
            val dbHelper = DatabaseHelper(applicationContext)
            
            // Initialize Firestore and configure persistence settings programmatically
            val firestore = FirebaseFirestore.getInstance()
            try {
                val settings = FirebaseFirestoreSettings.Builder()
                    .setPersistenceEnabled(true)
                    .build()
                firestore.firestoreSettings = settings
            } catch (e: Exception) {
                // Settings can only be set before any other calls. 
                // We catch this in case it is already initialized.
            }

            // -------------------------------------------------------------
            // 1. DOWNLOAD / SYNC DATA FROM FIREBASE CLOUD (Pull agents, stock, global config)
            // -------------------------------------------------------------
            try {
                val agentsSnapshot = firestore.collection("agents").get().await()
                for (agentDoc in agentsSnapshot.documents) {
                    // Pull Agent Profile
                    val mobile = agentDoc.id.ifBlank { agentDoc.getString("mobile") } ?: continue
                    // This catches a "mobile" field that exists but is empty, which `ifBlank`
                    // alone would let through.
                    if (mobile.isBlank()) continue

                    // Missing fields get defaults rather than skipping the agent: rent 500.0,
                    // active, role AGENT, and an expiry 30 days from now (30 × 24 × 3600 × 1000 =
                    // 2,592,000,000 ms).
                    val cloudAgent = Agent(
                        name = agentDoc.getString("name") ?: "Agent",
                        mobile = mobile,
                        // A document without a password keeps the local one, or none: no login until one is set.
                        password = agentDoc.getString("password")?.takeIf { it.isNotBlank() } ?: dbHelper.getAgentByMobile(mobile)?.password ?: "",
                        address = agentDoc.getString("address") ?: "",
                        rent = agentDoc.getDouble("rent") ?: 500.0,
                        createdDate = agentDoc.getLong("createdDate") ?: System.currentTimeMillis(),
                        expiryDate = agentDoc.getLong("expiryDate") ?: (System.currentTimeMillis() + 30L * 24 * 3600 * 1000),
                        isActive = agentDoc.getBoolean("isActive") ?: true,
                        role = agentDoc.getString("role") ?: "AGENT",
                        walletBalance = agentDoc.getDouble("walletBalance") ?: 0.0,
                        autoRenew = agentDoc.getBoolean("autoRenew") ?: false,
                        isSynced = true
                    )

                    // Insert into local SQLite DB
                    dbHelper.insertAgent(cloudAgent)

                    // 1b. Pull Stock Products for this agent!
                    try {
                        // Stock is read from the agent document's own subcollection, which is the
                        // same agents/{mobile}/stock path that phase 3 writes to.
                        val stockSnapshot = agentDoc.reference.collection("stock").get().await()
                        for (sd in stockSnapshot.documents) {
                            // The ID comes from the "id" field, then from the document ID parsed
                            // as an integer, and otherwise falls back to 0. For example, a
                            // document named "42" with no id field gives 42, and one named "abc"
                            // gives 0. A missing name triggers `continue` inside the argument
                            // list, so that document is skipped.
                            val product = Product(
                                id = sd.getLong("id")?.toInt() ?: sd.id.toIntOrNull() ?: 0,
                                name = sd.getString("name") ?: continue,
                                category = sd.getString("category") ?: "General",
                                quantity = sd.getLong("quantity")?.toInt() ?: 0,
                                unit = sd.getString("unit") ?: "Pcs",
                                purchasePrice = sd.getDouble("purchasePrice") ?: 0.0,
                                sellingPrice = sd.getDouble("sellingPrice") ?: 0.0,
                                minStockAlert = sd.getLong("minStockAlert")?.toInt() ?: 5,
                                supplierName = sd.getString("supplierName") ?: "",
                                agentMobile = mobile,
                                documentId = sd.id
                            )
                            dbHelper.insertProduct(product)
                        }
                    } catch (e: Exception) {
                        // Catching here means a failed stock read for one agent does not stop the
                        // bill pull or the remaining agents.
                        Log.e("SyncWorker", "Error pulling stock for $mobile: ${e.message}")
                    }

                    // 1c. Pull Bill Transactions for this agent!
                    try {
                        val billsSnapshot = agentDoc.reference.collection("bills").get().await()
                        for (bd in billsSnapshot.documents) {
                            // Missing fields default to an OUT movement of quantity 1 stamped with
                            // the current time. The row is stored with isSynced true because its
                            // data came from the cloud.
                            val billTran = TransactionItem(
                                id = bd.getLong("id")?.toInt() ?: bd.id.toIntOrNull() ?: 0,
                                productId = bd.getLong("productId")?.toInt() ?: 0,
                                productName = bd.getString("productName") ?: "Product",
                                type = bd.getString("type") ?: "OUT",
                                quantityChange = bd.getLong("quantityChange")?.toInt() ?: 1,
                                timestamp = bd.getLong("timestamp") ?: System.currentTimeMillis(),
                                note = bd.getString("note") ?: "",
                                agentMobile = mobile,
                                isSynced = true,
                                lastSyncedAt = System.currentTimeMillis()
                            )
                            dbHelper.insertTransaction(billTran)
                        }
                    } catch (e: Exception) {
                        Log.e("SyncWorker", "Error pulling bills for $mobile: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                // This catch covers the agents query itself and every insertAgent call. A failure
                // here abandons all agents that have not been processed yet.
                Log.e("SyncWorker", "Error pulling agents from Firestore: ${e.message}")
            }

            // Pull global API configuration
            try {
                val globalDoc = firestore.collection("app_config").document("global_keys").get().await()
                // If the config document is absent, the stored preferences are left untouched.
                if (globalDoc.exists()) {
                    val sharedPrefs = applicationContext.getSharedPreferences("api_prefs", Context.MODE_PRIVATE)
                    // Each absent field is written as an empty string, which overwrites any key
                    // stored earlier.
                    val waKey = globalDoc.getString("wa_api") ?: ""
                    val smsKey = globalDoc.getString("sms_api") ?: ""
                    val aiKey = globalDoc.getString("ai_api") ?: ""
                    val sendMode = globalDoc.getString("message_option") ?: "BOTH"
                    val askCheck = globalDoc.getBoolean("ask_each_bill") ?: true

                    // Three preference keys differ from their Firestore field names: ai_api
                    // becomes ai_key, message_option becomes send_mode, and ask_each_bill becomes
                    // ask_each_time. `apply()` writes them asynchronously.
                    sharedPrefs.edit()
                        .putString("wa_api", waKey)
                        .putString("sms_api", smsKey)
                        .putString("ai_key", aiKey)
                        .putString("send_mode", sendMode)
                        .putBoolean("ask_each_time", askCheck)
                        .apply()
                }
            } catch (e: Exception) {
                Log.e("SyncWorker", "Error syncing app_config: ${e.message}")
            }

            // -------------------------------------------------------------
            // 2. UPLOAD LOCAL UNSYNCED INVOICES
            // -------------------------------------------------------------
            val unsyncedBills = dbHelper.getUnsyncedTransactions()
            // Only bills whose Firestore write completed are counted, and the count appears only
            // in the final log line.
            var uploadCount = 0
            
            for (tran in unsyncedBills) {
                // A transaction with no agent is filed under a shared "default_agent" document
                // rather than being dropped.
                val targetAgentMobile = tran.agentMobile.ifBlank { "default_agent" }

                // Upload to cloud folder: agents/{mobile}/bills/{billId}
                val billDocRef = firestore.collection("agents").document(targetAgentMobile)
                    .collection("bills").document(tran.id.toString())

                // The document is named after the local transaction ID, so uploading the same bill
                // again overwrites it instead of creating a duplicate.
                val billData = hashMapOf(
                    "id" to tran.id,
                    "productId" to tran.productId,
                    "productName" to tran.productName,
                    "type" to tran.type,
                    "quantityChange" to tran.quantityChange,
                    "timestamp" to tran.timestamp,
                    "note" to tran.note,
                    "agentMobile" to targetAgentMobile,
                    "syncedAt" to System.currentTimeMillis()
                )

                // The local row is marked synced only after `await()` confirms the write. A failed
                // upload therefore stays unsynced and is tried again on the next run, while the
                // remaining bills continue.
                try {
                    // Save Bill to Firestore Cloud
                    billDocRef.set(billData).await()

                    // Mark this transaction synced in the local DB
                    dbHelper.markTransactionSynced(tran.id, System.currentTimeMillis())
                    uploadCount++
                } catch (e: Exception) {
                    Log.e("SyncWorker", "Error uploading bill #${tran.id}: ${e.message}")
                }
            }

            // -------------------------------------------------------------
            // 3. UPLOAD/SYNC MASTER AGENT PROFILES & STOCKS UP TO CLOUD
            // -------------------------------------------------------------
            val allAgents = dbHelper.getAllAgents()
            // This phase has no catch of its own. An exception from getAllAgents or getAllProducts
            // ends the run through the outer catch with a retry.
            for (agt in allAgents) {
                if (agt.mobile.isBlank()) continue

                // Using the mobile number as the document ID matches phase 1, which reads the ID
                // back as the mobile.
                val agentDoc = firestore.collection("agents").document(agt.mobile)
                val agtData = hashMapOf(
                    "name" to agt.name,
                    "mobile" to agt.mobile,
                    "password" to agt.password,
                    "address" to agt.address,
                    "rent" to agt.rent,
                    "role" to agt.role,
                    "expiryDate" to agt.expiryDate,
                    "createdDate" to agt.createdDate,
                    "isActive" to agt.isActive,
                    "walletBalance" to agt.walletBalance,
                    "autoRenew" to agt.autoRenew,
                    "lastSyncedAt" to System.currentTimeMillis()
                )

                // Save Agent Master document, keeping the cloud fields this upload doesn't carry
                agentDoc.set(agtData, SetOptions.merge())

                // Upload associated products stock under this agent node
                val agentProducts = dbHelper.getAllProducts(agt.mobile)
                for (p in agentProducts) {
                    // Product documents are keyed by the local product ID. Unlike the agent write,
                    // they are replaced whole rather than merged.
                    val prodDoc = agentDoc.collection("stock").document(p.id.toString())
                    val prodData = hashMapOf(
                        "id" to p.id,
                        "name" to p.name,
                        "category" to p.category,
                        "quantity" to p.quantity,
                        "unit" to p.unit,
                        "purchasePrice" to p.purchasePrice,
                        "sellingPrice" to p.sellingPrice,
                        "minStockAlert" to p.minStockAlert,
                        "supplierName" to p.supplierName
                    )
                    // This is also not awaited, so `doWork` can return before these stock writes
                    // complete.
                    prodDoc.set(prodData)
                }
            }

            // -------------------------------------------------------------
            // 4. AUTOMATIC YEARLY BILL ARCHIVING & CLEANUP (Older than 1 year!)
            // -------------------------------------------------------------
            val yearInMillis = 365L * 24 * 60 * 60 * 1000
            // The cutoff lies 365 days before now: 365 × 86,400,000 = 31,536,000,000 ms earlier.
            // Leap days are not counted.
            val cutoffTimestamp = System.currentTimeMillis() - yearInMillis
            
            try {
                // The query covers every agent's transactions, whether or not they have been
                // synced.
                val oldBills = dbHelper.getTransactionsOlderThan(cutoffTimestamp)
                for (oldBill in oldBills) {
                    // Upload to Firebase Archive Collection (single flat/top-level backup!)
                    val archiveBillData = hashMapOf(
                        "id" to oldBill.id,
                        "productId" to oldBill.productId,
                        "productName" to oldBill.productName,
                        "type" to oldBill.type,
                        "quantityChange" to oldBill.quantityChange,
                        "timestamp" to oldBill.timestamp,
                        "note" to oldBill.note,
                        "agentMobile" to oldBill.agentMobile,
                        "archivedAt" to System.currentTimeMillis()
                    )
                    // The local row is deleted only after this write succeeds. The first failure
                    // ends the loop through the catch, and the bills left over are archived on the
                    // next run.
                    firestore.collection("archive_transactions").document(oldBill.id.toString()).set(archiveBillData).await()

                    // Remove the archived bill from the local DB
                    dbHelper.deleteTransaction(oldBill.id)
                }
            } catch (e: Exception) {
                Log.e("SyncWorker", "Error archiving old bills: ${e.message}")
            }

            // The count covers phase 2 only. It excludes archived bills and agent or stock pushes.
            Log.d("SyncWorker", "Bidirectional Sync Completed! Uploaded $uploadCount new bills.")
            // Success is returned even when individual phases logged errors. Those failures are
            // not retried until the next scheduled or triggered run.
            return Result.success()

        } catch (e: Exception) {
            Log.e("SyncWorker", "Sync Error: ${e.message}", e)
            // A retry tells WorkManager to run this work again later using its backoff policy.
            return Result.retry()
        }
    }
}
