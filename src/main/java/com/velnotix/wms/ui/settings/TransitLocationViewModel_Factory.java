/*
 * Creates TransitLocationViewModel instances for Dagger: it holds a provider of the API service
 * and, on each get, fetches a service from it and hands it to the constructor.
 */
package com.velnotix.wms.ui.settings;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.wawi.WaWiApiService;

public final class TransitLocationViewModel_Factory implements Factory<TransitLocationViewModel> {
  private final Provider<WaWiApiService> apiProvider;

  public TransitLocationViewModel_Factory(Provider<WaWiApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public TransitLocationViewModel get() {
    // Every call builds a fresh view model, and no instance is cached here.
    return newInstance(apiProvider.get());
  }

  public static TransitLocationViewModel_Factory create(Provider<WaWiApiService> apiProvider) {
    return new TransitLocationViewModel_Factory(apiProvider);
  }

  public static TransitLocationViewModel newInstance(WaWiApiService api) {
    return new TransitLocationViewModel(api);
  }
}
