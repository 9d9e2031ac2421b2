package com.selrinex

import android.app.Application
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestoreSettings
import com.selrinex.util.SyncWorker

class MyApp : Application(), Configuration.Provider {
    // WorkManager starts on demand from here when no startup provider has run (as under Robolectric).
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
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
