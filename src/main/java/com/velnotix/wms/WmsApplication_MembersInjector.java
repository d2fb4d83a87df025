/*
 * Injects five WmsApplication fields from providers stored at construction: the settings
 * repository, the warehouse repository, the WaWi API service, the worker factory and the print-job
 * repository. SingletonC implements WmsApplication_GeneratedInjector, so all five values come from
 * the singleton graph. Assignments are direct, so the target fields must be visible within this
 * package.
 */
package com.velnotix.wms;

import androidx.hilt.work.HiltWorkerFactory;

import com.velnotix.wms.data.MdeSettingsRepository;
import com.velnotix.wms.data.WarehouseRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

import de.velnotix.shared.bisprint.PrintJobRepository;
import de.velnotix.shared.wawi.WaWiApiService;

public final class WmsApplication_MembersInjector implements MembersInjector<WmsApplication> {
  private final Provider<MdeSettingsRepository> mdeSettingsRepositoryProvider;

  private final Provider<WarehouseRepository> warehouseRepositoryProvider;

  private final Provider<WaWiApiService> apiProvider;

  /**
   * Supplies the HiltWorkerFactory bound through HiltWrapper_WorkerFactoryModule in SingletonC.
   */
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<PrintJobRepository> printJobRepositoryProvider;

  /**
   * Only stores the providers; none is called until injectMembers runs.
   */
  public WmsApplication_MembersInjector(
      Provider<MdeSettingsRepository> mdeSettingsRepositoryProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider,
      Provider<WaWiApiService> apiProvider, Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<PrintJobRepository> printJobRepositoryProvider) {
    this.mdeSettingsRepositoryProvider = mdeSettingsRepositoryProvider;
    this.warehouseRepositoryProvider = warehouseRepositoryProvider;
    this.apiProvider = apiProvider;
    this.workerFactoryProvider = workerFactoryProvider;
    this.printJobRepositoryProvider = printJobRepositoryProvider;
  }

  /**
   * Static factory that is equivalent to the constructor.
   */
  public static MembersInjector<WmsApplication> create(
      Provider<MdeSettingsRepository> mdeSettingsRepositoryProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider,
      Provider<WaWiApiService> apiProvider, Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<PrintJobRepository> printJobRepositoryProvider) {
    return new WmsApplication_MembersInjector(mdeSettingsRepositoryProvider, warehouseRepositoryProvider, apiProvider, workerFactoryProvider, printJobRepositoryProvider);
  }

  /**
   * Fields are set in this order: settings, warehouse, api, worker factory, print-job
   * repository. Each provider is called once per injection. If one throws, every field after it
   * stays unset.
   */
  @Override
  public void injectMembers(WmsApplication instance) {
    injectMdeSettingsRepository(instance, mdeSettingsRepositoryProvider.get());
    injectWarehouseRepository(instance, warehouseRepositoryProvider.get());
    injectApi(instance, apiProvider.get());
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectPrintJobRepository(instance, printJobRepositoryProvider.get());
  }

  /**
   * Static field setters: each assigns one value with no null check, so passing null clears the
   * field. They let a caller set a single member without building an injector.
   */
  public static void injectMdeSettingsRepository(WmsApplication instance,
      MdeSettingsRepository mdeSettingsRepository) {
    instance.mdeSettingsRepository = mdeSettingsRepository;
  }

  public static void injectWarehouseRepository(WmsApplication instance,
      WarehouseRepository warehouseRepository) {
    instance.warehouseRepository = warehouseRepository;
  }

  public static void injectApi(WmsApplication instance, WaWiApiService api) {
    instance.api = api;
  }

  public static void injectWorkerFactory(WmsApplication instance, HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectPrintJobRepository(WmsApplication instance,
      PrintJobRepository printJobRepository) {
    instance.printJobRepository = printJobRepository;
  }
}
