/*
 * Builds a DashboardViewModel whenever Dagger asks for one. get() reads both stored providers on
 * every call and passes the results to newInstance, which calls the constructor directly. create()
 * and the public constructor only hold on to the providers, so nothing is cached here and each
 * get() returns a new view model.
 */
package com.velnotix.wms.ui.landing;

import com.velnotix.wms.data.WarehouseRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.wawi.WaWiApiService;

public final class DashboardViewModel_Factory implements Factory<DashboardViewModel> {
  private final Provider<WaWiApiService> apiProvider;

  private final Provider<WarehouseRepository> warehouseRepositoryProvider;

  public DashboardViewModel_Factory(Provider<WaWiApiService> apiProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider) {
    this.apiProvider = apiProvider;
    this.warehouseRepositoryProvider = warehouseRepositoryProvider;
  }

  @Override
  public DashboardViewModel get() {
    // Both providers are asked again on every call, so whether the API service and repository are
    // shared across view models depends on their own bindings, not on this factory.
    return newInstance(apiProvider.get(), warehouseRepositoryProvider.get());
  }

  public static DashboardViewModel_Factory create(Provider<WaWiApiService> apiProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider) {
    return new DashboardViewModel_Factory(apiProvider, warehouseRepositoryProvider);
  }

  public static DashboardViewModel newInstance(WaWiApiService api,
      WarehouseRepository warehouseRepository) {
    return new DashboardViewModel(api, warehouseRepository);
  }
}
