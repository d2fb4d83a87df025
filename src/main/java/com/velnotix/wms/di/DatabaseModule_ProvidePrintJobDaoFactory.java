/*
 * Hands Dagger the PrintJobDao by asking DatabaseModule.INSTANCE for it, using a resolved
 * WmsDatabase. Both get() and the static providePrintJobDao route through that module method.
 */
package com.velnotix.wms.di;

import com.velnotix.wms.data.db.WmsDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import de.velnotix.shared.bisprint.PrintJobDao;

public final class DatabaseModule_ProvidePrintJobDaoFactory implements Factory<PrintJobDao> {
  private final Provider<WmsDatabase> databaseProvider;

  public DatabaseModule_ProvidePrintJobDaoFactory(Provider<WmsDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public PrintJobDao get() {
    return providePrintJobDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvidePrintJobDaoFactory create(
      Provider<WmsDatabase> databaseProvider) {
    return new DatabaseModule_ProvidePrintJobDaoFactory(databaseProvider);
  }

  public static PrintJobDao providePrintJobDao(WmsDatabase database) {
    // checkNotNullFromProvides throws if the module returns null, so a missing DAO fails here and
    // not later at a caller.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.providePrintJobDao(database));
  }
}
