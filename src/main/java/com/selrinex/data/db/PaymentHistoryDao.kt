/*
 * Room access to payment_history: lists rows newest first, inserts rows, and updates one row by
 * id.
 */
package com.selrinex.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.selrinex.data.model.PaymentHistory

@Dao
interface PaymentHistoryDao {
    @Query("SELECT * FROM payment_history ORDER BY date DESC")
    fun getAll(): List<PaymentHistory>

    @Insert
    fun insert(item: PaymentHistory): Long

    /**
     * An id matching no row changes nothing.
     */
    @Query("UPDATE payment_history SET status = :status, source = :source WHERE id = :id")
    fun updateStatus(id: String, status: String, source: String)
}
