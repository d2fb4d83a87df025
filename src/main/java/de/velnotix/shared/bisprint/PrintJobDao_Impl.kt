/*
 * Stores the print job queue in the print_jobs table for Room. Two insert adapters with different
 * conflict rules share one binder, and every read maps rows back through one reader that finds
 * columns by name. Reads return the oldest jobs first by createdAt, status writes stamp
 * lastAttemptAt with the caller's now, and bulk writes report how many rows changed. The three
 * observe methods return Flows that Room reruns whenever it sees print_jobs change, so counts and
 * the oldest pending time follow the table. Status is a plain string: the fixed queries compare it
 * against pending, failed and completed, while the update methods store whatever the caller
 * passes.
 */
package de.velnotix.shared.bisprint

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room DAO over `print_jobs`. Every read and write goes through `performSuspending` or
 * `createFlow` on `__db`, and each prepared statement is closed in a `finally` block.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming")
class PrintJobDao_Impl(
    __db: RoomDatabase,
) : PrintJobDao {
    private val __db: RoomDatabase

    /**
     * INSERT OR IGNORE adapter used by insertIfNew. A job that conflicts with an existing row is
     * skipped, and its returned id is -1.
     */
    private val __insertAdapterOfPrintJob: EntityInsertAdapter<PrintJob>

    /**
     * INSERT OR REPLACE adapter used by upsert. A conflicting row is deleted and the given job is
     * written whole, including its retryCount and timestamps.
     */
    private val __insertAdapterOfPrintJob_1: EntityInsertAdapter<PrintJob>

    /**
     * Both adapters are built once here and reused. They bind the same 13 columns in the order of
     * their column lists.
     */
    init {
        this.__db = __db
        this.__insertAdapterOfPrintJob =
            object : EntityInsertAdapter<PrintJob>() {
                override fun createQuery(): String =
                    "INSERT OR IGNORE INTO `print_jobs` (`id`,`documentType`,`copyNumber`,`widthPx`,`heightPx`,`paperWidthMm`,`payloadPng`,`status`,`retryCount`,`errorMessage`,`createdAt`,`lastAttemptAt`,`completedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

                override fun bind(
                    statement: SQLiteStatement,
                    entity: PrintJob,
                ) = bindPrintJob(statement, entity)
            }
        this.__insertAdapterOfPrintJob_1 =
            object : EntityInsertAdapter<PrintJob>() {
                override fun createQuery(): String =
                    "INSERT OR REPLACE INTO `print_jobs` (`id`,`documentType`,`copyNumber`,`widthPx`,`heightPx`,`paperWidthMm`,`payloadPng`,`status`,`retryCount`,`errorMessage`,`createdAt`,`lastAttemptAt`,`completedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

                override fun bind(
                    statement: SQLiteStatement,
                    entity: PrintJob,
                ) = bindPrintJob(statement, entity)
            }
    }

    /**
     * Returns one id per job in list order, with -1 for each job skipped as a conflict. For
     * example, a new job followed by an existing one gives [rowId, -1]. The flags mean writable
     * and run in a transaction.
     */
    override suspend fun insertIfNew(jobs: List<PrintJob>): List<Long> =
        performSuspending(__db, false, true) { _connection ->
            val _result: List<Long> = __insertAdapterOfPrintJob.insertAndReturnIdsList(_connection, jobs)
            _result
        }

    /**
     * The whole call runs as one transaction, so a replaced row is never seen half-written.
     */
    override suspend fun upsert(job: PrintJob): Unit =
        performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfPrintJob_1.insert(_connection, job)
        }

    override suspend fun getByStatus(
        status: String,
        limit: Int,
    ): List<PrintJob> {
        // At most limit rows, oldest createdAt first. SQLite treats a negative LIMIT as no limit.
        val _sql: String = "SELECT * FROM print_jobs WHERE status = ? ORDER BY createdAt ASC LIMIT ?"
        // The flags mean read-only and no explicit transaction.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, status)
                _stmt.bindLong(2, limit.toLong())
                readPrintJobs(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun getById(id: String): PrintJob? {
        val _sql: String = "SELECT * FROM print_jobs WHERE id = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, id)
                // LIMIT 1 plus firstOrNull give null for an unknown id.
                readPrintJobs(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun getByStatuses(
        statuses: List<String>,
        limit: Int,
    ): List<PrintJob> {
        // One placeholder per list element, then the LIMIT placeholder.
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("SELECT * FROM print_jobs WHERE status IN (")
        val _inputSize: Int = statuses.size
        // Writes one placeholder per status. For statuses [pending, failed] the SQL reads IN (?,?)
        // ... LIMIT ?.
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(") ORDER BY createdAt ASC LIMIT ")
        _stringBuilder.append("?")
        val _sql: String = _stringBuilder.toString()
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                for (_item: String in statuses) {
                    _stmt.bindText(_argIndex, _item)
                    _argIndex++
                }
                // The limit binds right after the last status. With two statuses it takes index 3.
                _stmt.bindLong(1 + _inputSize, limit.toLong())
                readPrintJobs(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Compares against the literal 'pending'. Rows that callers store under another spelling are
     * not counted.
     */
    override fun observePendingCount(): Flow<Int> = observeInt("SELECT COUNT(*) FROM print_jobs WHERE status = 'pending'")

    override fun observeFailedCount(): Flow<Int> = observeInt("SELECT COUNT(*) FROM print_jobs WHERE status = 'failed'")

    /**
     * MIN over no rows gives one row holding NULL, which is emitted as null.
     */
    override fun observeOldestPendingCreatedAt(): Flow<Long?> {
        val _sql: String = "SELECT MIN(createdAt) FROM print_jobs WHERE status = 'pending'"
        // false means no transaction. The query reruns each time print_jobs is invalidated.
        return createFlow(__db, false, arrayOf("print_jobs")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0) else null
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun updateStatus(
        id: String,
        status: String,
        now: Long,
    ) {
        // Changes only status and lastAttemptAt. errorMessage, retryCount and completedAt keep
        // their values.
        val _sql: String = "UPDATE print_jobs SET status = ?, lastAttemptAt = ? WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, status)
                _stmt.bindLong(2, now)
                _stmt.bindText(3, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * `:now` appears twice in the query, so it is bound to both placeholders.
     */
    override suspend fun markCompleted(
        id: String,
        status: String,
        now: Long,
    ) {
        // completedAt written here is the value cleanupCompletedBefore later compares against.
        val _sql: String = "UPDATE print_jobs SET status = ?, lastAttemptAt = ?, completedAt = ? WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, status)
                _stmt.bindLong(2, now)
                _stmt.bindLong(3, now)
                _stmt.bindText(4, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun markFailed(
        id: String,
        status: String,
        error: String,
        now: Long,
    ) {
        // retryCount is incremented in SQL, so each call adds exactly one to the stored value
        // whatever copy the caller holds, e.g. 2 becomes 3.
        val _sql: String = "UPDATE print_jobs SET status = ?, errorMessage = ?, retryCount = retryCount + 1, lastAttemptAt = ? WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.bindText(1, status)
                _stmt.bindText(2, error)
                _stmt.bindLong(3, now)
                _stmt.bindText(4, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Puts every failed job back to pending and clears its error and last attempt. retryCount is
     * kept, so it keeps rising across requeues. Returns the number of jobs moved.
     */
    override suspend fun requeueFailed(): Int =
        changeRows("UPDATE print_jobs SET status = 'pending', errorMessage = NULL, lastAttemptAt = NULL WHERE status = 'failed'", null)

    /**
     * The bound is exclusive: with before 1000, a job completed at 999 is deleted and one at 1000
     * is kept. A completed job with a NULL completedAt is never removed here.
     */
    override suspend fun cleanupCompletedBefore(before: Long): Int =
        changeRows("DELETE FROM print_jobs WHERE status = 'completed' AND completedAt IS NOT NULL AND completedAt < ?", before)

    /**
     * Failed jobs are aged by createdAt, not by their last attempt, so a recently retried old job
     * can still be deleted.
     */
    override suspend fun cleanupFailedBefore(before: Long): Int =
        changeRows("DELETE FROM print_jobs WHERE status = 'failed' AND createdAt < ?", before)

    override suspend fun clearAll() {
        // The changed-row count is discarded.
        changeRows("DELETE FROM print_jobs", null)
    }

    /** Runs one write with at most one Long argument and returns the changed-row count. */
    private suspend fun changeRows(
        _sql: String,
        arg: Long?,
    ): Int =
        performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // A null arg leaves the statement unbound, which suits the writes that have no
                // placeholder. Otherwise the value goes to the single ?.
                if (arg != null) _stmt.bindLong(1, arg)
                _stmt.step()
                // Reads the number of rows changed by the statement just stepped, on the same
                // connection and in the same transaction.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }

    private fun observeInt(_sql: String): Flow<Int> =
        createFlow(__db, false, arrayOf("print_jobs")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // COUNT(*) always yields one row. The 0 covers a query that steps no row, and the
                // Long is narrowed to Int.
                if (_stmt.step()) _stmt.getLong(0).toInt() else 0
            } finally {
                _stmt.close()
            }
        }

    /**
     * Binds the 13 columns at 1-based indexes in the order of both INSERT column lists. Int fields
     * widen to Long, and the three nullable fields bind NULL when absent.
     */
    private fun bindPrintJob(
        statement: SQLiteStatement,
        entity: PrintJob,
    ) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.documentType)
        statement.bindLong(3, entity.copyNumber.toLong())
        statement.bindLong(4, entity.widthPx.toLong())
        statement.bindLong(5, entity.heightPx.toLong())
        statement.bindLong(6, entity.paperWidthMm.toLong())
        statement.bindBlob(7, entity.payloadPng)
        statement.bindText(8, entity.status)
        statement.bindLong(9, entity.retryCount.toLong())
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) statement.bindNull(10) else statement.bindText(10, _tmpErrorMessage)
        statement.bindLong(11, entity.createdAt)
        val _tmpLastAttemptAt: Long? = entity.lastAttemptAt
        if (_tmpLastAttemptAt == null) statement.bindNull(12) else statement.bindLong(12, _tmpLastAttemptAt)
        val _tmpCompletedAt: Long? = entity.completedAt
        if (_tmpCompletedAt == null) statement.bindNull(13) else statement.bindLong(13, _tmpCompletedAt)
    }

    /** Maps every remaining row of a `SELECT *` over `print_jobs`; columns are looked up by name. */
    private fun readPrintJobs(_stmt: SQLiteStatement): List<PrintJob> {
        // Indexes are looked up once before the loop. A missing column throws instead of reading
        // the wrong one.
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cDocumentType: Int = getColumnIndexOrThrow(_stmt, "documentType")
        val _cCopyNumber: Int = getColumnIndexOrThrow(_stmt, "copyNumber")
        val _cWidthPx: Int = getColumnIndexOrThrow(_stmt, "widthPx")
        val _cHeightPx: Int = getColumnIndexOrThrow(_stmt, "heightPx")
        val _cPaperWidthMm: Int = getColumnIndexOrThrow(_stmt, "paperWidthMm")
        val _cPayloadPng: Int = getColumnIndexOrThrow(_stmt, "payloadPng")
        val _cStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _cRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _cErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _cCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _cLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
        val _cCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<PrintJob> = mutableListOf()
        // Each step advances one row until none remain. The caller closes the statement
        // afterwards.
        while (_stmt.step()) {
            _result.add(
                PrintJob(
                    id = _stmt.getText(_cId),
                    documentType = _stmt.getText(_cDocumentType),
                    copyNumber = _stmt.getLong(_cCopyNumber).toInt(),
                    widthPx = _stmt.getLong(_cWidthPx).toInt(),
                    heightPx = _stmt.getLong(_cHeightPx).toInt(),
                    paperWidthMm = _stmt.getLong(_cPaperWidthMm).toInt(),
                    payloadPng = _stmt.getBlob(_cPayloadPng),
                    status = _stmt.getText(_cStatus),
                    retryCount = _stmt.getLong(_cRetryCount).toInt(),
                    errorMessage = if (_stmt.isNull(_cErrorMessage)) null else _stmt.getText(_cErrorMessage),
                    createdAt = _stmt.getLong(_cCreatedAt),
                    lastAttemptAt = if (_stmt.isNull(_cLastAttemptAt)) null else _stmt.getLong(_cLastAttemptAt),
                    completedAt = if (_stmt.isNull(_cCompletedAt)) null else _stmt.getLong(_cCompletedAt),
                ),
            )
        }
        return _result
    }

    companion object {
        /**
         * ByteArray maps to BLOB and every other field to TEXT or INTEGER, so no type converters
         * are needed.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
