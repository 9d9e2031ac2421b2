/*
 * Robolectric tests of SyncWorker and its WorkManager registration. The doc helper walks a slash
 * path in collection/document pairs to a Firestore snapshot. The second test seeds Firestore with
 * a cloud agent, its stock and bills, and the global_keys config, and seeds SQLite with a local
 * agent and two transactions. It then runs doWork once, synchronously. Finally it checks what was
 * pulled into SQLite and SharedPreferences, what was pushed or archived to Firestore, and that
 * passwords and cloud-only fields survive.
 */
package com.selrinex.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.DocumentSnapshot
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.Agent
import com.selrinex.data.model.TransactionItem
import com.selrinex.util.SyncWorker
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = FirebaseFirestore.getInstance()
    /**
     * runBlocking waits for the read, so callers get a finished snapshot. For example,
     * "agents/9822222222/bills/5" resolves agents/9822222222 and then its bills/5. The path needs
     * an even number of segments, or parts[i + 1] runs past the end.
     */
    private fun doc(path: String): DocumentSnapshot = runBlocking {
        val parts = path.split("/")
        var ref = store.collection(parts[0]).document(parts[1])
        for (i in 2 until parts.size step 2) ref = ref.collection(parts[i]).document(parts[i + 1])
        ref.get().await()
    }

    @Test
    fun startEnqueuesTheUniquePeriodicSync() {
        // Nothing in this test enqueues the work, so it has to be registered already when the
        // application starts. One entry means the unique name holds a single piece of work.
        val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("StockManagerFirestoreSync").get()
        assertEquals(1, infos.size)
        // A non-null periodicityInfo marks the work as periodic rather than one-time.
        assertTrue(infos[0].periodicityInfo != null)
    }

    @Test
    fun oneRunPullsPushesAndArchives() = runBlocking {
        val cloudAgent = store.collection("agents").document("9811111111")
        // walletBalance is the integer 250 here and is read back locally as 250.0, so the pull has
        // to accept a whole Firestore number.
        cloudAgent.set(mapOf("name" to "Cloud Shop", "password" to "pw", "address" to "Delhi", "walletBalance" to 250, "shopName" to "Cloud Shop Pvt",
            "expiryDate" to System.currentTimeMillis() + 86_400_000L)).await()
        // Stock and bills live in subcollections of the agent document, keyed by their ids as
        // strings.
        cloudAgent.collection("stock").document("700").set(mapOf("id" to 700, "name" to "Cloud Soap", "quantity" to 9, "sellingPrice" to 12.5)).await()
        cloudAgent.collection("bills").document("800").set(mapOf("id" to 800, "productId" to 700, "productName" to "Cloud Soap", "type" to "OUT", "quantityChange" to 2)).await()
        // Cloud keys map to other local names: message_option is read back as send_mode, and
        // ask_each_bill as ask_each_time.
        store.collection("app_config").document("global_keys").set(mapOf("wa_api" to "http://127.0.0.1/wa", "sms_api" to "http://127.0.0.1/sms",
            "ai_api" to "k", "message_option" to "SMS", "ask_each_bill" to false)).await()

        val db = DatabaseHelper(context)
        db.insertAgent(Agent(name = "Local", mobile = "9822222222", password = "p", address = "a"))
        // its cloud copy was uploaded without a password
        store.collection("agents").document("9822222222").set(mapOf("name" to "Local", "address" to "a")).await()
        // This one is recent and unsynced, so it should be pushed. The next is 400 days old and
        // already synced, so it should move to archive_transactions instead.
        val fresh = db.insertTransaction(TransactionItem(productId = 1, productName = "Tea", type = "OUT", quantityChange = 1, agentMobile = "9822222222")).toInt()
        val old = db.insertTransaction(TransactionItem(productId = 1, productName = "Tea", type = "OUT", quantityChange = 3, agentMobile = "9822222222",
            timestamp = System.currentTimeMillis() - 400L * 86_400_000L, isSynced = true)).toInt()

        // The testing builder runs the worker once on this thread, with no WorkManager scheduling
        // involved.
        val result = TestListenableWorkerBuilder<SyncWorker>(context).build().doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals("Cloud Shop", db.getAgentByMobile("9811111111")?.name)
        assertEquals(250.0, db.getAgentWalletBalance("9811111111"), 0.0)
        assertEquals(listOf("Cloud Soap" to 9), db.getAllProducts("9811111111").map { it.name to it.quantity })
        // The cloud agent ends up with only bill 800, under the id taken from the cloud document.
        assertEquals(listOf(800), db.getTransactions("9811111111").map { it.id })
        val prefs = context.getSharedPreferences("api_prefs", Context.MODE_PRIVATE)
        assertEquals("http://127.0.0.1/sms", prefs.getString("sms_api", null))
        assertEquals("SMS", prefs.getString("send_mode", null))
        // The read defaults to true, so false proves the value was actually written.
        assertFalse(prefs.getBoolean("ask_each_time", true))

        // The pushed bill's document id is the local row id.
        val pushed = doc("agents/9822222222/bills/$fresh")
        assertEquals("Tea", pushed.getString("productName"))
        assertTrue(db.getTransactions("9822222222").single { it.id == fresh }.isSynced)
        assertEquals(3L, doc("archive_transactions/$old").getLong("quantityChange"))
        // After the upload, the archived row is gone from SQLite.
        assertTrue(db.getTransactions("9822222222").none { it.id == old })
        // the pulled agent keeps its local password, and the pushed one carries it, so the next pull does not reset it
        assertTrue(DatabaseHelper.passwordMatches("p", db.getAgentByMobile("9822222222")!!.password))
        assertTrue(DatabaseHelper.passwordMatches("p", doc("agents/9822222222").getString("password")!!))
        // the upload merges: a cloud field it doesn't carry stays
        assertEquals("Cloud Shop Pvt", doc("agents/9811111111").getString("shopName"))
    }
}
