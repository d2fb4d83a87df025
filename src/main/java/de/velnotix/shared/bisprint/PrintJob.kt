/*
 * Room entity for one row of print_jobs. It holds a rendered PNG payload with its pixel and paper
 * size, and tracks the job's lifecycle through status, retry count, last error and three
 * timestamps. The DAO queries read and write these columns by name.
 */
package de.velnotix.shared.bisprint

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Status is stored as free text. The DAO's literal queries match only 'pending', 'failed' and
 * 'completed', so written values must equal the companion constants exactly.
 */
@Entity(tableName = "print_jobs")
data class PrintJob(
    @PrimaryKey val id: String,
    val documentType: String,
    val copyNumber: Int,
    val widthPx: Int,
    val heightPx: Int,
    val paperWidthMm: Int,
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB) val payloadPng: ByteArray,
    val status: String = STATUS_PENDING,
    val retryCount: Int = 0,
    val errorMessage: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val lastAttemptAt: Long? = null,
    val completedAt: Long? = null,
) {
    // The payload is compared by content, not by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrintJob) return false
        if (id != other.id) return false
        if (documentType != other.documentType) return false
        if (copyNumber != other.copyNumber) return false
        if (widthPx != other.widthPx) return false
        if (heightPx != other.heightPx) return false
        if (paperWidthMm != other.paperWidthMm) return false
        if (!payloadPng.contentEquals(other.payloadPng)) return false
        if (status != other.status) return false
        if (retryCount != other.retryCount) return false
        if (errorMessage != other.errorMessage) return false
        if (createdAt != other.createdAt) return false
        if (lastAttemptAt != other.lastAttemptAt) return false
        if (completedAt != other.completedAt) return false
        return true
    }

    /**
     * Hashes the same fields that equals compares, so equal jobs get equal hashes. Null fields add
     * 0, and overflow simply wraps around.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = result * 31 + documentType.hashCode()
        result = result * 31 + copyNumber
        result = result * 31 + widthPx
        result = result * 31 + heightPx
        result = result * 31 + paperWidthMm
        result = result * 31 + payloadPng.contentHashCode()
        result = result * 31 + status.hashCode()
        result = result * 31 + retryCount
        result = result * 31 + (errorMessage?.hashCode() ?: 0)
        result = result * 31 + createdAt.hashCode()
        result = result * 31 + (lastAttemptAt?.hashCode() ?: 0)
        result = result * 31 + (completedAt?.hashCode() ?: 0)
        return result
    }

    companion object {
        /**
         * These strings are persisted in rows, so renaming one orphans existing data and breaks
         * the literal SQL in PrintJobDao.
         */
        const val STATUS_PENDING = "pending"
        const val STATUS_COMPLETED = "completed"
        const val STATUS_PRINTING = "printing"
        const val STATUS_FAILED = "failed"
    }
}
