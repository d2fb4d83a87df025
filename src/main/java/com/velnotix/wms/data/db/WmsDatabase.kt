/*
 * Declares the Room database at schema version 4 that keeps print jobs and pending pack
 * completions in one file, and supplies the migrations that bring older files up to that version.
 * The three migrations chain 1→2, 2→3 and 3→4 and only add a table, indexes or columns, so rows
 * already queued survive an upgrade. Room applies these Migration objects only when they are
 * registered with the database builder.
 */
package com.velnotix.wms.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import de.velnotix.shared.bisprint.PrintJob
import de.velnotix.shared.bisprint.PrintJobDao

/**
 * Persistierte Offline-Pack-Completions. [PendingPackCompletionDao] und `PrintJobDao`
 * teilen sich EINE Datei (`velnotix_wms.db`).
 */
@Database(entities = [PrintJob::class, PendingPackCompletion::class], version = 4)
abstract class WmsDatabase : RoomDatabase() {
    /**
     * Access to the pending_pack_completions queue, implemented by PendingPackCompletionDao_Impl.
     */
    abstract fun pendingPackCompletionDao(): PendingPackCompletionDao

    abstract fun printJobDao(): PrintJobDao

    companion object {
        /**
         * The database file name on disk. Code that opens the database under a different name gets
         * a separate, empty file.
         */
        const val DATABASE_NAME = "velnotix_wms.db"

        // Additiv: neue Tabelle ohne jegliche Änderung an einer bestehenden Spalte.
        val MIGRATION_1_2 =
            object : Migration(1, 2) {
                // IF NOT EXISTS lets this step run without failing on a file that already has the
                // table or indexes. The table gets no partialConfirmed or photoKeysJson column
                // here; the later migrations append those columns.
                override fun migrate(db: SupportSQLiteDatabase) {
                    db.execSQL(
                        """
                        CREATE TABLE IF NOT EXISTS `pending_pack_completions` (
                            `clientRequestId` TEXT NOT NULL,
                            `orderId` TEXT NOT NULL,
                            `orderNumber` TEXT,
                            `carrier` TEXT NOT NULL,
                            `shipMode` TEXT NOT NULL,
                            `weightKg` REAL,
                            `photoKey` TEXT,
                            `confirmedNonCollectableJson` TEXT,
                            `createdAt` INTEGER NOT NULL,
                            `lastAttemptAt` INTEGER,
                            `attempts` INTEGER NOT NULL,
                            `lastError` TEXT,
                            PRIMARY KEY(`clientRequestId`)
                        )
                        """.trimIndent(),
                    )
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_pack_completions_createdAt` ON `pending_pack_completions` (`createdAt`)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_pack_completions_orderId` ON `pending_pack_completions` (`orderId`)")
                }
            }

        // Additiv: eine weitere Spalte ohne Daten-Wegwurf — bestehende Zeilen bekommen
        // via DEFAULT 0 „nicht-partial".
        val MIGRATION_2_3 =
            object : Migration(2, 3) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // SQLite accepts ADD COLUMN with NOT NULL only when a default is given, so
                    // DEFAULT 0 is required here.
                    db.execSQL("ALTER TABLE `pending_pack_completions` ADD COLUMN `partialConfirmed` INTEGER NOT NULL DEFAULT 0")
                }
            }

        // Additiv: `photoKeysJson`. Die bisherige scalare `photoKey`-Spalte bleibt bestehen;
        // bestehende Zeilen bekommen NULL.
        val MIGRATION_3_4 =
            object : Migration(3, 4) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // The column is nullable TEXT, so it needs no default.
                    db.execSQL("ALTER TABLE `pending_pack_completions` ADD COLUMN `photoKeysJson` TEXT")
                }
            }
    }
}
