/*
 * Room data access for print_jobs. It reads jobs oldest-first in bounded batches and exposes
 * counters as Flows that re-emit whenever Room sees the table change. It also inserts jobs, moves
 * them between statuses and purges old ones. Every status update is keyed only by id and does not
 * check the current status, so the caller sets the order of transitions.
 */
package de.velnotix.shared.bisprint

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PrintJobDao {

    /**
     * createdAt ascending hands out the oldest jobs first. The batch size defaults to 20.
     */
    @Query("SELECT * FROM print_jobs WHERE status = :status ORDER BY createdAt ASC LIMIT :limit")
    suspend fun getByStatus(status: String, limit: Int = 20): List<PrintJob>

    @Query("SELECT * FROM print_jobs WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): PrintJob?

    @Query("SELECT * FROM print_jobs WHERE status IN (:statuses) ORDER BY createdAt ASC LIMIT :limit")
    suspend fun getByStatuses(statuses: List<String>, limit: Int = 20): List<PrintJob>

    @Query("SELECT COUNT(*) FROM print_jobs WHERE status = 'pending'")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM print_jobs WHERE status = 'failed'")
    fun observeFailedCount(): Flow<Int>

    /**
     * MIN over zero pending rows yields SQL NULL, hence the nullable Long.
     */
    @Query("SELECT MIN(createdAt) FROM print_jobs WHERE status = 'pending'")
    fun observeOldestPendingCreatedAt(): Flow<Long?>

    /**
     * IGNORE skips any job whose id already exists. For each skipped job, the returned row id is
     * -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfNew(jobs: List<PrintJob>): List<Long>

    /**
     * REPLACE overwrites every column of an existing id, including retryCount and timestamps.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(job: PrintJob)

    @Query(
        "UPDATE print_jobs SET status = :status, lastAttemptAt = :now " +
            "WHERE id = :id",
    )
    /**
     * Leaves errorMessage, retryCount and completedAt unchanged.
     */
    suspend fun updateStatus(id: String, status: String, now: Long = System.currentTimeMillis())

    @Query(
        "UPDATE print_jobs SET status = :status, lastAttemptAt = :now, completedAt = :now " +
            "WHERE id = :id",
    )
    suspend fun markCompleted(id: String, status: String = PrintJob.STATUS_COMPLETED, now: Long = System.currentTimeMillis())

    @Query(
        "UPDATE print_jobs SET status = :status, errorMessage = :error, retryCount = retryCount + 1, " +
            "lastAttemptAt = :now WHERE id = :id",
    )
    /**
     * retryCount is incremented in SQL, so a stored 2 becomes 3. error has no default and follows
     * a defaulted parameter, so callers pass it by name.
     */
    suspend fun markFailed(id: String, status: String = PrintJob.STATUS_FAILED, error: String, now: Long = System.currentTimeMillis())

    /**
     * Returns the number of rows reset. retryCount is kept, so it keeps growing across requeues.
     */
    @Query("UPDATE print_jobs SET status = 'pending', errorMessage = NULL, lastAttemptAt = NULL WHERE status = 'failed'")
    suspend fun requeueFailed(): Int

    /**
     * The cutoff is strict, so a job completed exactly at the cutoff survives.
     */
    @Query("DELETE FROM print_jobs WHERE status = 'completed' AND completedAt IS NOT NULL AND completedAt < :before")
    suspend fun cleanupCompletedBefore(before: Long): Int

    /**
     * Failed jobs age by createdAt, not by their last attempt.
     */
    @Query("DELETE FROM print_jobs WHERE status = 'failed' AND createdAt < :before")
    suspend fun cleanupFailedBefore(before: Long): Int

    @Query("DELETE FROM print_jobs")
    suspend fun clearAll()
}
