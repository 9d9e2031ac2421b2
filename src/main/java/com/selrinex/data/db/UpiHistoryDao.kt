/*
 * Room access to upi_history: insert rows, list them newest first, and mark one row matched by id.
 */
package com.selrinex.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.selrinex.data.model.UpiHistory

@Dao
interface UpiHistoryDao {
    @Insert
    fun insert(item: UpiHistory): Long

    @Query("SELECT * FROM upi_history ORDER BY date DESC")
    fun getAll(): List<UpiHistory>

    /**
     * A null matchedAgent stores NULL.
     */
    @Query("UPDATE upi_history SET isMatched = :isMatched, matchedAgent = :matchedAgent WHERE id = :id")
    fun updateMatched(id: String, isMatched: Boolean, matchedAgent: String?)
}
