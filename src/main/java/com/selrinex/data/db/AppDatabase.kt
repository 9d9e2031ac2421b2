package com.selrinex.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.selrinex.data.model.PaymentHistory
import com.selrinex.data.model.SmsHistory
import com.selrinex.data.model.UpiHistory

@Database(
    entities = [PaymentHistory::class, UpiHistory::class, SmsHistory::class],
    version = 8,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun paymentHistoryDao(): PaymentHistoryDao
    abstract fun upiHistoryDao(): UpiHistoryDao
    abstract fun smsHistoryDao(): SmsHistoryDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // The volatile read skips the lock once the instance exists, and the application
            // context keeps the singleton from holding on to an Activity.
            return INSTANCE ?: synchronized(this) {
                // Any version change without a migration drops and rebuilds every table, losing
                // all stored history. A thread that waited on the lock takes the instance already built.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "stock_manager_room.db"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
