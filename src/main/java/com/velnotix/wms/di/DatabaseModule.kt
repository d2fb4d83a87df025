package com.velnotix.wms.di

import android.content.Context
import androidx.room.Room
import com.velnotix.wms.data.db.PendingPackCompletionDao
import com.velnotix.wms.data.db.WmsDatabase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import de.velnotix.shared.bisprint.PrintJobDao
import javax.inject.Singleton

/** One database file for both DAOs, opened once per process. */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    @Provides
    @Singleton
    fun provideWmsDatabase(@ApplicationContext context: Context): WmsDatabase =
        Room.databaseBuilder(context, WmsDatabase::class.java, WmsDatabase.DATABASE_NAME)
            .addMigrations(WmsDatabase.MIGRATION_1_2, WmsDatabase.MIGRATION_2_3, WmsDatabase.MIGRATION_3_4)
            .build()

    @Provides
    fun providePendingPackCompletionDao(database: WmsDatabase): PendingPackCompletionDao =
        database.pendingPackCompletionDao()

    @Provides
    fun providePrintJobDao(database: WmsDatabase): PrintJobDao = database.printJobDao()
}
