/*
 * Builds a SupplierOrderViewModel for Dagger from five dependencies: barcode scanner, scanner key
 * event collector, WaWi API service, sound feedback and warehouse repository. The factory keeps
 * one provider per dependency, and get pulls a value from each and passes them to newInstance,
 * which calls the constructor. The static create method and the public constructor produce the
 * same factory.
 */
package com.velnotix.wms.ui.purchaseorder;

import com.velnotix.wms.data.ScannerKeyEventCollector;
import com.velnotix.wms.data.SoundFeedback;
import com.velnotix.wms.data.WarehouseRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.scanner.BarcodeScanner;
import de.velnotix.shared.wawi.WaWiApiService;

public final class SupplierOrderViewModel_Factory implements Factory<SupplierOrderViewModel> {
  private final Provider<BarcodeScanner> scannerProvider;

  private final Provider<ScannerKeyEventCollector> scannerKeysProvider;

  private final Provider<WaWiApiService> apiProvider;

  private final Provider<SoundFeedback> soundsProvider;

  private final Provider<WarehouseRepository> warehouseRepositoryProvider;

  public SupplierOrderViewModel_Factory(Provider<BarcodeScanner> scannerProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider,
      Provider<WaWiApiService> apiProvider, Provider<SoundFeedback> soundsProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider) {
    this.scannerProvider = scannerProvider;
    this.scannerKeysProvider = scannerKeysProvider;
    this.apiProvider = apiProvider;
    this.soundsProvider = soundsProvider;
    this.warehouseRepositoryProvider = warehouseRepositoryProvider;
  }

  @Override
  public SupplierOrderViewModel get() {
    // The providers are read in constructor parameter order on every call, so each get returns a
    // new view model built from whatever instances the providers supply at that moment.
    return newInstance(scannerProvider.get(), scannerKeysProvider.get(), apiProvider.get(), soundsProvider.get(), warehouseRepositoryProvider.get());
  }

  public static SupplierOrderViewModel_Factory create(Provider<BarcodeScanner> scannerProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider,
      Provider<WaWiApiService> apiProvider, Provider<SoundFeedback> soundsProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider) {
    return new SupplierOrderViewModel_Factory(scannerProvider, scannerKeysProvider, apiProvider, soundsProvider, warehouseRepositoryProvider);
  }

  /**
   * Builds the view model directly from ready instances without providers; the argument order must
   * match the constructor's.
   */
  public static SupplierOrderViewModel newInstance(BarcodeScanner scanner,
      ScannerKeyEventCollector scannerKeys, WaWiApiService api, SoundFeedback sounds,
      WarehouseRepository warehouseRepository) {
    return new SupplierOrderViewModel(scanner, scannerKeys, api, sounds, warehouseRepository);
  }
}
