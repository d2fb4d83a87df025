/*
 * Exposes the PendingPackCompletionDao that DatabaseModule derives from a WmsDatabase. get()
 * resolves the database provider and passes it to providePendingPackCompletionDao, which calls the
 * module's singleton INSTANCE and checks the result.
 */
package com.velnotix.wms.di;

import com.velnotix.wms.data.db.PendingPackCompletionDao;
import com.velnotix.wms.data.db.WmsDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvidePendingPackCompletionDaoFactory implements Factory<PendingPackCompletionDao> {
  private final Provider<WmsDatabase> databaseProvider;

  public DatabaseModule_ProvidePendingPackCompletionDaoFactory(
      Provider<WmsDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public PendingPackCompletionDao get() {
    return providePendingPackCompletionDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvidePendingPackCompletionDaoFactory create(
      Provider<WmsDatabase> databaseProvider) {
    return new DatabaseModule_ProvidePendingPackCompletionDaoFactory(databaseProvider);
  }

  public static PendingPackCompletionDao providePendingPackCompletionDao(WmsDatabase database) {
    // Preconditions rejects a null from the module method with an exception, so consumers never
    // receive a null DAO.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.providePendingPackCompletionDao(database));
  }
}
