/*
 * Room DAO for the offline pack-completion queue. Rows are read oldest-first in batches, a failed
 * retry bumps its attempt count and stores the error, and a success deletes the row by
 * clientRequestId.
 */
package com.velnotix.wms.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingPackCompletionDao {
    /**
     * Oldest rows come first, 20 per call unless a caller passes another limit.
     */
    @Query("SELECT * FROM pending_pack_completions ORDER BY createdAt ASC LIMIT :limit")
    suspend fun getPending(limit: Int = 20): List<PendingPackCompletion>

    /** 只留底不覆寫；已存在回 -1。 */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfNew(entry: PendingPackCompletion): Long

    @Query("DELETE FROM pending_pack_completions WHERE clientRequestId = :id")
    suspend fun delete(id: String)

    /**
     * The count is raised inside SQL, so no read-then-write step is needed; an unknown id changes
     * no row.
     */
    @Query("UPDATE pending_pack_completions SET lastAttemptAt = :now, attempts = attempts + 1, lastError = :error WHERE clientRequestId = :id")
    suspend fun markAttempt(id: String, error: String, now: Long = System.currentTimeMillis())

    @Query("SELECT COUNT(*) FROM pending_pack_completions")
    fun observeCount(): Flow<Int>

    /** 取同單的一筆暫存。 */
    @Query("SELECT * FROM pending_pack_completions WHERE orderId = :orderId LIMIT 1")
    suspend fun findByOrder(orderId: String): PendingPackCompletion?
}
