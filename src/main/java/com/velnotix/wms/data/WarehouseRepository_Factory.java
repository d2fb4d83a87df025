/*
 * Supplies WarehouseRepository objects to Dagger from a Context provider and a WaWiApiService
 * provider. Each get() resolves both providers at that moment and passes them through newInstance
 * to the constructor, so no instance is kept here.
 */
package com.velnotix.wms.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.wawi.WaWiApiService;

public final class WarehouseRepository_Factory implements Factory<WarehouseRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<WaWiApiService> apiProvider;

  public WarehouseRepository_Factory(Provider<Context> contextProvider,
      Provider<WaWiApiService> apiProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public WarehouseRepository get() {
    return newInstance(contextProvider.get(), apiProvider.get());
  }

  public static WarehouseRepository_Factory create(Provider<Context> contextProvider,
      Provider<WaWiApiService> apiProvider) {
    return new WarehouseRepository_Factory(contextProvider, apiProvider);
  }

  /**
   * Static, so it can build a repository without any providers. It does no checks of its own on
   * the arguments.
   */
  public static WarehouseRepository newInstance(Context context, WaWiApiService api) {
    return new WarehouseRepository(context, api);
  }
}
