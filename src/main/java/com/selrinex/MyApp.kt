package com.selrinex

import android.app.Application
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestoreSettings
import com.selrinex.util.SyncWorker

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Enable offline persistence in Firestore
        try {
            val settings = firestoreSettings {
                isPersistenceEnabled = true
            }
            FirebaseFirestore.getInstance().firestoreSettings = settings
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Schedule periodic background synchronization
        SyncWorker.schedulePeriodicSync(this)
    }
}
