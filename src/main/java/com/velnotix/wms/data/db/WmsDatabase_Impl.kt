package com.velnotix.wms.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import de.velnotix.shared.bisprint.PrintJobDao
import de.velnotix.shared.bisprint.PrintJobDao_Impl

import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WmsDatabase_Impl : WmsDatabase() {
  private val _printJobDao: Lazy<PrintJobDao> = lazy {
    PrintJobDao_Impl(this)
  }

  private val _pendingPackCompletionDao: Lazy<PendingPackCompletionDao> = lazy {
    PendingPackCompletionDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "e2f04f5223a5b52bd74524f77256a82a", "939a56466c09cbbefac860ff433c7707") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `print_jobs` (`id` TEXT NOT NULL, `documentType` TEXT NOT NULL, `copyNumber` INTEGER NOT NULL, `widthPx` INTEGER NOT NULL, `heightPx` INTEGER NOT NULL, `paperWidthMm` INTEGER NOT NULL, `payloadPng` BLOB NOT NULL, `status` TEXT NOT NULL, `retryCount` INTEGER NOT NULL, `errorMessage` TEXT, `createdAt` INTEGER NOT NULL, `lastAttemptAt` INTEGER, `completedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_print_jobs_status_createdAt` ON `print_jobs` (`status`, `createdAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_pack_completions` (`clientRequestId` TEXT NOT NULL, `orderId` TEXT NOT NULL, `orderNumber` TEXT, `carrier` TEXT NOT NULL, `shipMode` TEXT NOT NULL, `weightKg` REAL, `photoKey` TEXT, `photoKeysJson` TEXT, `confirmedNonCollectableJson` TEXT, `partialConfirmed` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL, `lastAttemptAt` INTEGER, `attempts` INTEGER NOT NULL, `lastError` TEXT, PRIMARY KEY(`clientRequestId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_pack_completions_createdAt` ON `pending_pack_completions` (`createdAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_pack_completions_orderId` ON `pending_pack_completions` (`orderId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e2f04f5223a5b52bd74524f77256a82a')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `print_jobs`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_pack_completions`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsPrintJobs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPrintJobs.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsPrintJobs.put("documentType", TableInfo.Column("documentType", "TEXT", true, 0,
            null, 1))
        _columnsPrintJobs.put("copyNumber", TableInfo.Column("copyNumber", "INTEGER", true, 0, null,
            1))
        _columnsPrintJobs.put("widthPx", TableInfo.Column("widthPx", "INTEGER", true, 0, null, 1))
        _columnsPrintJobs.put("heightPx", TableInfo.Column("heightPx", "INTEGER", true, 0, null, 1))
        _columnsPrintJobs.put("paperWidthMm", TableInfo.Column("paperWidthMm", "INTEGER", true, 0,
            null, 1))
        _columnsPrintJobs.put("payloadPng", TableInfo.Column("payloadPng", "BLOB", true, 0, null,
            1))
        _columnsPrintJobs.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsPrintJobs.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0, null,
            1))
        _columnsPrintJobs.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0,
            null, 1))
        _columnsPrintJobs.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            1))
        _columnsPrintJobs.put("lastAttemptAt", TableInfo.Column("lastAttemptAt", "INTEGER", false,
            0, null, 1))
        _columnsPrintJobs.put("completedAt", TableInfo.Column("completedAt", "INTEGER", false, 0,
            null, 1))
        val _foreignKeysPrintJobs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPrintJobs: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPrintJobs.add(TableInfo.Index("index_print_jobs_status_createdAt", false,
            listOf("status", "createdAt"), listOf("ASC", "ASC")))
        val _infoPrintJobs: TableInfo = TableInfo("print_jobs", _columnsPrintJobs,
            _foreignKeysPrintJobs, _indicesPrintJobs)
        val _existingPrintJobs: TableInfo = read(connection, "print_jobs")
        if (!_infoPrintJobs.equals(_existingPrintJobs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |print_jobs(de.velnotix.shared.bisprint.PrintJob).
              | Expected:
              |""".trimMargin() + _infoPrintJobs + """
              |
              | Found:
              |""".trimMargin() + _existingPrintJobs)
        }
        val _columnsPendingPackCompletions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingPackCompletions.put("clientRequestId", TableInfo.Column("clientRequestId",
            "TEXT", true, 1, null, 1))
        _columnsPendingPackCompletions.put("orderId", TableInfo.Column("orderId", "TEXT", true, 0,
            null, 1))
        _columnsPendingPackCompletions.put("orderNumber", TableInfo.Column("orderNumber", "TEXT",
            false, 0, null, 1))
        _columnsPendingPackCompletions.put("carrier", TableInfo.Column("carrier", "TEXT", true, 0,
            null, 1))
        _columnsPendingPackCompletions.put("shipMode", TableInfo.Column("shipMode", "TEXT", true, 0,
            null, 1))
        _columnsPendingPackCompletions.put("weightKg", TableInfo.Column("weightKg", "REAL", false, 0,
            null, 1))
        _columnsPendingPackCompletions.put("photoKey", TableInfo.Column("photoKey", "TEXT", false, 0,
            null, 1))
        _columnsPendingPackCompletions.put("photoKeysJson", TableInfo.Column("photoKeysJson",
            "TEXT", false, 0, null, 1))
        _columnsPendingPackCompletions.put("confirmedNonCollectableJson",
            TableInfo.Column("confirmedNonCollectableJson", "TEXT", false, 0, null, 1))
        _columnsPendingPackCompletions.put("partialConfirmed", TableInfo.Column("partialConfirmed",
            "INTEGER", true, 0, "0", 1))
        _columnsPendingPackCompletions.put("createdAt", TableInfo.Column("createdAt", "INTEGER",
            true, 0, null, 1))
        _columnsPendingPackCompletions.put("lastAttemptAt", TableInfo.Column("lastAttemptAt",
            "INTEGER", false, 0, null, 1))
        _columnsPendingPackCompletions.put("attempts", TableInfo.Column("attempts", "INTEGER", true,
            0, null, 1))
        _columnsPendingPackCompletions.put("lastError", TableInfo.Column("lastError", "TEXT", false,
            0, null, 1))
        val _foreignKeysPendingPackCompletions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingPackCompletions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPendingPackCompletions.add(TableInfo.Index("index_pending_pack_completions_createdAt",
            false, listOf("createdAt"), listOf("ASC")))
        _indicesPendingPackCompletions.add(TableInfo.Index("index_pending_pack_completions_orderId",
            false, listOf("orderId"), listOf("ASC")))
        val _infoPendingPackCompletions: TableInfo = TableInfo("pending_pack_completions",
            _columnsPendingPackCompletions, _foreignKeysPendingPackCompletions,
            _indicesPendingPackCompletions)
        val _existingPendingPackCompletions: TableInfo = read(connection, "pending_pack_completions")
        if (!_infoPendingPackCompletions.equals(_existingPendingPackCompletions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_pack_completions(com.velnotix.wms.data.db.PendingPackCompletion).
              | Expected:
              |""".trimMargin() + _infoPendingPackCompletions + """
              |
              | Found:
              |""".trimMargin() + _existingPendingPackCompletions)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "print_jobs",
        "pending_pack_completions")
  }

  public override fun clearAllTables() {
    super.performClear(false, "print_jobs", "pending_pack_completions")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PrintJobDao::class, PrintJobDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingPackCompletionDao::class,
        PendingPackCompletionDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun printJobDao(): PrintJobDao = _printJobDao.value

  public override fun pendingPackCompletionDao(): PendingPackCompletionDao =
      _pendingPackCompletionDao.value
}
