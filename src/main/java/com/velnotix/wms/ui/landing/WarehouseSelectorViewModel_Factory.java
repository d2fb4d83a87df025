/*
 * Builds a WarehouseSelectorViewModel for Dagger from a single repository provider. get() reads
 * the provider on each call and hands the result to newInstance, which calls the constructor.
 * create() only wraps the provider, so every get() yields a new view model.
 */
package com.velnotix.wms.ui.landing;

import com.velnotix.wms.data.WarehouseRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WarehouseSelectorViewModel_Factory implements Factory<WarehouseSelectorViewModel> {
  private final Provider<WarehouseRepository> warehouseRepositoryProvider;

  public WarehouseSelectorViewModel_Factory(
      Provider<WarehouseRepository> warehouseRepositoryProvider) {
    this.warehouseRepositoryProvider = warehouseRepositoryProvider;
  }

  @Override
  public WarehouseSelectorViewModel get() {
    // The repository is fetched per call, so sharing it between view models is decided by the
    // repository's own binding.
    return newInstance(warehouseRepositoryProvider.get());
  }

  public static WarehouseSelectorViewModel_Factory create(
      Provider<WarehouseRepository> warehouseRepositoryProvider) {
    return new WarehouseSelectorViewModel_Factory(warehouseRepositoryProvider);
  }

  public static WarehouseSelectorViewModel newInstance(WarehouseRepository warehouseRepository) {
    return new WarehouseSelectorViewModel(warehouseRepository);
  }
}
