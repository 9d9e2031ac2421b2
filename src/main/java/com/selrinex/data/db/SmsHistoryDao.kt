/*
 * Room access to sms_history: insert rows, list them newest first, or delete them all.
 */
package com.selrinex.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.selrinex.data.model.SmsHistory

@Dao
interface SmsHistoryDao {
    @Insert
    fun insert(item: SmsHistory): Long

    @Query("SELECT * FROM sms_history ORDER BY date DESC")
    fun getAll(): List<SmsHistory>

    /**
     * Removes every row at once.
     */
    @Query("DELETE FROM sms_history")
    fun clearAll()
}
