/*
 * Produces the WmsDatabase by passing a resolved Context to
 * DatabaseModule.INSTANCE.provideWmsDatabase. The DAO factories in this package take a WmsDatabase
 * provider as their input.
 */
package com.velnotix.wms.di;

import android.content.Context;

import com.velnotix.wms.data.db.WmsDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideWmsDatabaseFactory implements Factory<WmsDatabase> {
  private final Provider<Context> contextProvider;

  public DatabaseModule_ProvideWmsDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WmsDatabase get() {
    return provideWmsDatabase(contextProvider.get());
  }

  public static DatabaseModule_ProvideWmsDatabaseFactory create(
      Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideWmsDatabaseFactory(contextProvider);
  }

  public static WmsDatabase provideWmsDatabase(Context context) {
    // Each call goes to the module again, and a null result throws here instead of being handed
    // out.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideWmsDatabase(context));
  }
}
