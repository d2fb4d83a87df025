/*
 * Builds MdeSettingsRepository objects for Dagger from a Context provider and a WaWiApiService
 * provider. get() resolves both on every call and forwards them to newInstance, which calls the
 * constructor, and no result is cached.
 */
package com.velnotix.wms.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.wawi.WaWiApiService;

public final class MdeSettingsRepository_Factory implements Factory<MdeSettingsRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<WaWiApiService> apiProvider;

  public MdeSettingsRepository_Factory(Provider<Context> contextProvider,
      Provider<WaWiApiService> apiProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public MdeSettingsRepository get() {
    // Argument order must match the repository constructor, with the context first and the API
    // second.
    return newInstance(contextProvider.get(), apiProvider.get());
  }

  public static MdeSettingsRepository_Factory create(Provider<Context> contextProvider,
      Provider<WaWiApiService> apiProvider) {
    return new MdeSettingsRepository_Factory(contextProvider, apiProvider);
  }

  public static MdeSettingsRepository newInstance(Context context, WaWiApiService api) {
    return new MdeSettingsRepository(context, api);
  }
}
