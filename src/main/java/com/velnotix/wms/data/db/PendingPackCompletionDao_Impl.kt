/*
 * Stores queued pack completions in the SQLite table pending_pack_completions and turns its rows
 * back into PendingPackCompletion objects. insertIfNew adds a row, getPending reads the oldest
 * rows, markAttempt raises a row's try counter and stores its error, and delete removes a row;
 * findByOrder looks up an entry for one order, and observeCount gives a live row count. Every
 * operation runs through the RoomDatabase held in __db. Writes run in a transaction, and reads use
 * a read-only connection. Rows are keyed by clientRequestId, and markAttempt and delete both match
 * on it.
 */
package com.velnotix.wms.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Maps PendingPackCompletion to and from rows, so the INSERT column list, the bind indices and the
 * read-back code must stay in step with the table that WmsDatabase and its migrations create.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming")
class PendingPackCompletionDao_Impl(
    __db: RoomDatabase,
) : PendingPackCompletionDao {
    /**
     * The database every query and write runs against; it supplies the connection handed to each
     * block below.
     */
    private val __db: RoomDatabase

    /**
     * Built once in init and reused by every insertIfNew call; its SQL text and its bind order
     * belong together.
     */
    private val __insertAdapterOfPendingPackCompletion: EntityInsertAdapter<PendingPackCompletion>

    init {
        this.__db = __db
        this.__insertAdapterOfPendingPackCompletion =
            object : EntityInsertAdapter<PendingPackCompletion>() {
                // With OR IGNORE, a second insert with a clientRequestId that is already stored
                // raises no error and leaves the stored row unchanged, including its attempts and
                // lastError, so queuing the same request again does not reset its history.
                override fun createQuery(): String =
                    "INSERT OR IGNORE INTO `pending_pack_completions` (`clientRequestId`,`orderId`,`orderNumber`,`carrier`,`shipMode`,`weightKg`,`photoKey`,`photoKeysJson`,`confirmedNonCollectableJson`,`partialConfirmed`,`createdAt`,`lastAttemptAt`,`attempts`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

                // Placeholders are 1-based and follow the column list above, so clientRequestId is
                // 1 and lastError is 14. Adding a column means extending the list, the VALUES
                // placeholders and a bind call at the matching index; otherwise values land in the
                // wrong columns.
                override fun bind(
                    statement: SQLiteStatement,
                    entity: PendingPackCompletion,
                ) {
                    statement.bindText(1, entity.clientRequestId)
                    statement.bindText(2, entity.orderId)
                    val _tmpOrderNumber: String? = entity.orderNumber
                    // Nullable properties get an explicit bindNull, so the column holds SQL NULL,
                    // which the readers below turn back into Kotlin null.
                    if (_tmpOrderNumber == null) {
                        statement.bindNull(3)
                    } else {
                        statement.bindText(3, _tmpOrderNumber)
                    }
                    statement.bindText(4, entity.carrier)
                    statement.bindText(5, entity.shipMode)
                    val _tmpWeightKg: Double? = entity.weightKg
                    if (_tmpWeightKg == null) {
                        statement.bindNull(6)
                    } else {
                        statement.bindDouble(6, _tmpWeightKg)
                    }
                    val _tmpPhotoKey: String? = entity.photoKey
                    if (_tmpPhotoKey == null) {
                        statement.bindNull(7)
                    } else {
                        statement.bindText(7, _tmpPhotoKey)
                    }
                    val _tmpPhotoKeysJson: String? = entity.photoKeysJson
                    if (_tmpPhotoKeysJson == null) {
                        statement.bindNull(8)
                    } else {
                        statement.bindText(8, _tmpPhotoKeysJson)
                    }
                    val _tmpConfirmedNonCollectableJson: String? = entity.confirmedNonCollectableJson
                    if (_tmpConfirmedNonCollectableJson == null) {
                        statement.bindNull(9)
                    } else {
                        statement.bindText(9, _tmpConfirmedNonCollectableJson)
                    }
                    // Booleans are stored as integers, with true as 1 and false as 0, matching the
                    // DEFAULT 0 that MIGRATION_2_3 gives the column.
                    statement.bindLong(10, if (entity.partialConfirmed) 1L else 0L)
                    statement.bindLong(11, entity.createdAt)
                    val _tmpLastAttemptAt: Long? = entity.lastAttemptAt
                    if (_tmpLastAttemptAt == null) {
                        statement.bindNull(12)
                    } else {
                        statement.bindLong(12, _tmpLastAttemptAt)
                    }
                    // attempts is an Int in the entity but is stored as a 64-bit integer; the
                    // readers narrow it back with toInt.
                    statement.bindLong(13, entity.attempts.toLong())
                    val _tmpLastError: String? = entity.lastError
                    if (_tmpLastError == null) {
                        statement.bindNull(14)
                    } else {
                        statement.bindText(14, _tmpLastError)
                    }
                }
            }
    }

    /**
     * Runs the insert as a writable transaction and returns the id that insertAndReturnId reports.
     * Because of OR IGNORE, a duplicate clientRequestId throws no exception, so callers cannot
     * detect a duplicate by catching an error.
     */
    override suspend fun insertIfNew(entry: PendingPackCompletion): Long =
        performSuspending(__db, false, true) { _connection ->
            val _result: Long = __insertAdapterOfPendingPackCompletion.insertAndReturnId(_connection, entry)
            _result
        }

    override suspend fun getPending(limit: Int): List<PendingPackCompletion> {
        // Returns the oldest rows first by createdAt, a column that has an index. Rows with equal
        // createdAt come back in no fixed order. SQLite treats a negative LIMIT as no limit, so
        // limit = -1 returns every row and limit = 0 returns an empty list.
        val _sql: String = "SELECT * FROM pending_pack_completions ORDER BY createdAt ASC LIMIT ?"
        // Read-only and outside a transaction, so the list is a snapshot; a markAttempt or delete
        // made after it returns is not reflected in the objects already read.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, limit.toLong())
                // Columns are found by name rather than by position. This matters because the
                // migrations append partialConfirmed and photoKeysJson after lastError, so an
                // upgraded table orders its columns differently from the INSERT list. A missing
                // column throws instead of yielding misplaced data.
                val _columnIndexOfClientRequestId: Int = getColumnIndexOrThrow(_stmt, "clientRequestId")
                val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "orderId")
                val _columnIndexOfOrderNumber: Int = getColumnIndexOrThrow(_stmt, "orderNumber")
                val _columnIndexOfCarrier: Int = getColumnIndexOrThrow(_stmt, "carrier")
                val _columnIndexOfShipMode: Int = getColumnIndexOrThrow(_stmt, "shipMode")
                val _columnIndexOfWeightKg: Int = getColumnIndexOrThrow(_stmt, "weightKg")
                val _columnIndexOfPhotoKey: Int = getColumnIndexOrThrow(_stmt, "photoKey")
                val _columnIndexOfPhotoKeysJson: Int = getColumnIndexOrThrow(_stmt, "photoKeysJson")
                val _columnIndexOfConfirmedNonCollectableJson: Int =
                    getColumnIndexOrThrow(_stmt, "confirmedNonCollectableJson")
                val _columnIndexOfPartialConfirmed: Int = getColumnIndexOrThrow(_stmt, "partialConfirmed")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
                val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
                val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
                val _result: MutableList<PendingPackCompletion> = mutableListOf<PendingPackCompletion>()
                // Builds one object per row in ORDER BY order; a table with no rows gives an empty
                // list, not null.
                while (_stmt.step()) {
                    val _item: PendingPackCompletion
                    val _tmpClientRequestId: String
                    _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId)
                    val _tmpOrderId: String
                    _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
                    val _tmpOrderNumber: String?
                    if (_stmt.isNull(_columnIndexOfOrderNumber)) {
                        _tmpOrderNumber = null
                    } else {
                        _tmpOrderNumber = _stmt.getText(_columnIndexOfOrderNumber)
                    }
                    val _tmpCarrier: String
                    _tmpCarrier = _stmt.getText(_columnIndexOfCarrier)
                    val _tmpShipMode: String
                    _tmpShipMode = _stmt.getText(_columnIndexOfShipMode)
                    val _tmpWeightKg: Double?
                    if (_stmt.isNull(_columnIndexOfWeightKg)) {
                        _tmpWeightKg = null
                    } else {
                        _tmpWeightKg = _stmt.getDouble(_columnIndexOfWeightKg)
                    }
                    val _tmpPhotoKey: String?
                    if (_stmt.isNull(_columnIndexOfPhotoKey)) {
                        _tmpPhotoKey = null
                    } else {
                        _tmpPhotoKey = _stmt.getText(_columnIndexOfPhotoKey)
                    }
                    val _tmpPhotoKeysJson: String?
                    if (_stmt.isNull(_columnIndexOfPhotoKeysJson)) {
                        _tmpPhotoKeysJson = null
                    } else {
                        _tmpPhotoKeysJson = _stmt.getText(_columnIndexOfPhotoKeysJson)
                    }
                    val _tmpConfirmedNonCollectableJson: String?
                    if (_stmt.isNull(_columnIndexOfConfirmedNonCollectableJson)) {
                        _tmpConfirmedNonCollectableJson = null
                    } else {
                        _tmpConfirmedNonCollectableJson = _stmt.getText(_columnIndexOfConfirmedNonCollectableJson)
                    }
                    val _tmpPartialConfirmed: Boolean
                    val _tmp: Int
                    // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
                    _tmp = _stmt.getLong(_columnIndexOfPartialConfirmed).toInt()
                    _tmpPartialConfirmed = _tmp != 0
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpLastAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfLastAttemptAt)) {
                        _tmpLastAttemptAt = null
                    } else {
                        _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
                    }
                    val _tmpAttempts: Int
                    _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
                    val _tmpLastError: String?
                    if (_stmt.isNull(_columnIndexOfLastError)) {
                        _tmpLastError = null
                    } else {
                        _tmpLastError = _stmt.getText(_columnIndexOfLastError)
                    }
                    _item =
                        PendingPackCompletion(
                            clientRequestId = _tmpClientRequestId,
                            orderId = _tmpOrderId,
                            orderNumber = _tmpOrderNumber,
                            carrier = _tmpCarrier,
                            shipMode = _tmpShipMode,
                            weightKg = _tmpWeightKg,
                            photoKey = _tmpPhotoKey,
                            photoKeysJson = _tmpPhotoKeysJson,
                            confirmedNonCollectableJson = _tmpConfirmedNonCollectableJson,
                            partialConfirmed = _tmpPartialConfirmed,
                            createdAt = _tmpCreatedAt,
                            lastAttemptAt = _tmpLastAttemptAt,
                            attempts = _tmpAttempts,
                            lastError = _tmpLastError,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in finally releases the prepared statement even when a column lookup or
                // a read throws.
                _stmt.close()
            }
        }
    }

    /**
     * The Flow runs the count query when collected and runs it again after Room sees a write to
     * pending_pack_completions, so insertIfNew, markAttempt and delete all cause a re-query, even
     * when the count itself stays the same.
     */
    override fun observeCount(): Flow<Int> {
        val _sql: String = "SELECT COUNT(*) FROM pending_pack_completions"
        return createFlow(__db, false, arrayOf("pending_pack_completions")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // COUNT(*) yields one row even for an empty table, so an empty queue gives 0 from
                // the query itself, and the else branch is only a fallback.
                if (_stmt.step()) {
                    val _result: Int
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                    _result
                } else {
                    0
                }
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun findByOrder(orderId: String): PendingPackCompletion? {
        // orderId has an index, but it is not unique. If several rows share one order, LIMIT 1
        // without ORDER BY returns one of them with no guaranteed choice, and no match gives null.
        val _sql: String = "SELECT * FROM pending_pack_completions WHERE orderId = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, orderId)
                val _columnIndexOfClientRequestId: Int = getColumnIndexOrThrow(_stmt, "clientRequestId")
                val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "orderId")
                val _columnIndexOfOrderNumber: Int = getColumnIndexOrThrow(_stmt, "orderNumber")
                val _columnIndexOfCarrier: Int = getColumnIndexOrThrow(_stmt, "carrier")
                val _columnIndexOfShipMode: Int = getColumnIndexOrThrow(_stmt, "shipMode")
                val _columnIndexOfWeightKg: Int = getColumnIndexOrThrow(_stmt, "weightKg")
                val _columnIndexOfPhotoKey: Int = getColumnIndexOrThrow(_stmt, "photoKey")
                val _columnIndexOfPhotoKeysJson: Int = getColumnIndexOrThrow(_stmt, "photoKeysJson")
                val _columnIndexOfConfirmedNonCollectableJson: Int =
                    getColumnIndexOrThrow(_stmt, "confirmedNonCollectableJson")
                val _columnIndexOfPartialConfirmed: Int = getColumnIndexOrThrow(_stmt, "partialConfirmed")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
                val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
                val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
                val _result: PendingPackCompletion?
                if (_stmt.step()) {
                    val _tmpClientRequestId: String
                    _tmpClientRequestId = _stmt.getText(_columnIndexOfClientRequestId)
                    val _tmpOrderId: String
                    _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
                    val _tmpOrderNumber: String?
                    if (_stmt.isNull(_columnIndexOfOrderNumber)) {
                        _tmpOrderNumber = null
                    } else {
                        _tmpOrderNumber = _stmt.getText(_columnIndexOfOrderNumber)
                    }
                    val _tmpCarrier: String
                    _tmpCarrier = _stmt.getText(_columnIndexOfCarrier)
                    val _tmpShipMode: String
                    _tmpShipMode = _stmt.getText(_columnIndexOfShipMode)
                    val _tmpWeightKg: Double?
                    if (_stmt.isNull(_columnIndexOfWeightKg)) {
                        _tmpWeightKg = null
                    } else {
                        _tmpWeightKg = _stmt.getDouble(_columnIndexOfWeightKg)
                    }
                    val _tmpPhotoKey: String?
                    if (_stmt.isNull(_columnIndexOfPhotoKey)) {
                        _tmpPhotoKey = null
                    } else {
                        _tmpPhotoKey = _stmt.getText(_columnIndexOfPhotoKey)
                    }
                    val _tmpPhotoKeysJson: String?
                    if (_stmt.isNull(_columnIndexOfPhotoKeysJson)) {
                        _tmpPhotoKeysJson = null
                    } else {
                        _tmpPhotoKeysJson = _stmt.getText(_columnIndexOfPhotoKeysJson)
                    }
                    val _tmpConfirmedNonCollectableJson: String?
                    if (_stmt.isNull(_columnIndexOfConfirmedNonCollectableJson)) {
                        _tmpConfirmedNonCollectableJson = null
                    } else {
                        _tmpConfirmedNonCollectableJson = _stmt.getText(_columnIndexOfConfirmedNonCollectableJson)
                    }
                    val _tmpPartialConfirmed: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfPartialConfirmed).toInt()
                    _tmpPartialConfirmed = _tmp != 0
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpLastAttemptAt: Long?
                    if (_stmt.isNull(_columnIndexOfLastAttemptAt)) {
                        _tmpLastAttemptAt = null
                    } else {
                        _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
                    }
                    val _tmpAttempts: Int
                    _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
                    val _tmpLastError: String?
                    if (_stmt.isNull(_columnIndexOfLastError)) {
                        _tmpLastError = null
                    } else {
                        _tmpLastError = _stmt.getText(_columnIndexOfLastError)
                    }
                    _result =
                        PendingPackCompletion(
                            clientRequestId = _tmpClientRequestId,
                            orderId = _tmpOrderId,
                            orderNumber = _tmpOrderNumber,
                            carrier = _tmpCarrier,
                            shipMode = _tmpShipMode,
                            weightKg = _tmpWeightKg,
                            photoKey = _tmpPhotoKey,
                            photoKeysJson = _tmpPhotoKeysJson,
                            confirmedNonCollectableJson = _tmpConfirmedNonCollectableJson,
                            partialConfirmed = _tmpPartialConfirmed,
                            createdAt = _tmpCreatedAt,
                            lastAttemptAt = _tmpLastAttemptAt,
                            attempts = _tmpAttempts,
                            lastError = _tmpLastError,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Records one delivery attempt. The counter is incremented inside SQL, so no read-modify-write
     * race can lose an increment. An unknown `id` changes no rows and does not fail.
     */
    override suspend fun markAttempt(
        id: String,
        error: String,
        now: Long,
    ) {
        // The surrounding whitespace and newlines in the SQL text are ignored by SQLite.
        // lastAttemptAt is taken from the now argument, and no clock is read here.
        val _sql: String =
            "\n" +
                "        UPDATE pending_pack_completions\n" +
                "           SET attempts = attempts + 1, lastAttemptAt = ?, lastError = ?\n" +
                "         WHERE clientRequestId = ?\n" +
                "    "
        // Runs as a write transaction, with binds that follow the placeholders: now is 1, error is
        // 2 and id is 3. For a row with attempts = 2, one call leaves attempts = 3 and overwrites
        // lastAttemptAt and lastError with the new values.
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, now)
                _argIndex = 2
                if (error == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, error)
                }
                _argIndex = 3
                _stmt.bindText(_argIndex, id)
                // A single step executes the UPDATE; no result rows are read.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun delete(id: String) {
        // Matches only the exact clientRequestId, so other entries with the same orderId stay
        // queued; an unknown id deletes nothing and does not fail.
        val _sql: String = "DELETE FROM pending_pack_completions WHERE clientRequestId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    companion object {
        /**
         * Empty because every entity field maps straight onto a TEXT, REAL or INTEGER column, so
         * no type converters are needed.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
