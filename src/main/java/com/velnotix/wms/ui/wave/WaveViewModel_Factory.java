/*
 * Builds WaveViewModel instances from five stored providers: a barcode scanner, a scanner key
 * event collector, the API service, sound feedback and the warehouse repository. get asks every
 * provider for a value and passes them to newInstance, which calls the constructor. create wraps
 * the five providers into a factory. newInstance lets a caller that already holds the dependencies
 * build the view model directly. Each get call constructs a new view model.
 */
package com.velnotix.wms.ui.wave;

import com.velnotix.wms.data.ScannerKeyEventCollector;
import com.velnotix.wms.data.SoundFeedback;
import com.velnotix.wms.data.WarehouseRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.scanner.BarcodeScanner;
import de.velnotix.shared.wawi.WaWiApiService;

public final class WaveViewModel_Factory implements Factory<WaveViewModel> {
  /**
   * Providers are kept unresolved, so no dependency is obtained until get runs.
   */
  private final Provider<BarcodeScanner> scannerProvider;

  private final Provider<ScannerKeyEventCollector> scannerKeysProvider;

  private final Provider<WaWiApiService> apiProvider;

  private final Provider<SoundFeedback> soundsProvider;

  private final Provider<WarehouseRepository> warehouseRepositoryProvider;

  public WaveViewModel_Factory(Provider<BarcodeScanner> scannerProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider, Provider<WaWiApiService> apiProvider,
      Provider<SoundFeedback> soundsProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider) {
    this.scannerProvider = scannerProvider;
    this.scannerKeysProvider = scannerKeysProvider;
    this.apiProvider = apiProvider;
    this.soundsProvider = soundsProvider;
    this.warehouseRepositoryProvider = warehouseRepositoryProvider;
  }

  @Override
  public WaveViewModel get() {
    // Arguments are evaluated left to right in constructor order, so an exception from any
    // provider is thrown before a view model is constructed.
    return newInstance(scannerProvider.get(), scannerKeysProvider.get(), apiProvider.get(), soundsProvider.get(), warehouseRepositoryProvider.get());
  }

  public static WaveViewModel_Factory create(Provider<BarcodeScanner> scannerProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider, Provider<WaWiApiService> apiProvider,
      Provider<SoundFeedback> soundsProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider) {
    return new WaveViewModel_Factory(scannerProvider, scannerKeysProvider, apiProvider, soundsProvider, warehouseRepositoryProvider);
  }

  public static WaveViewModel newInstance(BarcodeScanner scanner,
      ScannerKeyEventCollector scannerKeys, WaWiApiService api, SoundFeedback sounds,
      WarehouseRepository warehouseRepository) {
    return new WaveViewModel(scanner, scannerKeys, api, sounds, warehouseRepository);
  }
}
