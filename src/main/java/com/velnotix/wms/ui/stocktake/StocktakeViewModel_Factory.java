/*
 * Creates StocktakeViewModel instances for Dagger from five providers: barcode scanner, scanner
 * key event collector, API service, sound feedback and warehouse repository. The fields, the
 * constructor, create and newInstance all keep that same parameter order. The get method fetches
 * one value from each provider in that order before calling newInstance.
 */
package com.velnotix.wms.ui.stocktake;

import com.velnotix.wms.data.ScannerKeyEventCollector;
import com.velnotix.wms.data.SoundFeedback;
import com.velnotix.wms.data.WarehouseRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.scanner.BarcodeScanner;
import de.velnotix.shared.wawi.WaWiApiService;

public final class StocktakeViewModel_Factory implements Factory<StocktakeViewModel> {
  private final Provider<BarcodeScanner> scannerProvider;

  private final Provider<ScannerKeyEventCollector> scannerKeysProvider;

  private final Provider<WaWiApiService> apiProvider;

  private final Provider<SoundFeedback> soundsProvider;

  private final Provider<WarehouseRepository> warehouseRepositoryProvider;

  public StocktakeViewModel_Factory(Provider<BarcodeScanner> scannerProvider,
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
  public StocktakeViewModel get() {
    // The providers are queried left to right on each call, so if one throws, no view model is
    // built and the later providers are not asked.
    return newInstance(scannerProvider.get(), scannerKeysProvider.get(), apiProvider.get(), soundsProvider.get(), warehouseRepositoryProvider.get());
  }

  /**
   * Wraps the providers in a new factory and does no lookups until get runs.
   */
  public static StocktakeViewModel_Factory create(Provider<BarcodeScanner> scannerProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider,
      Provider<WaWiApiService> apiProvider, Provider<SoundFeedback> soundsProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider) {
    return new StocktakeViewModel_Factory(scannerProvider, scannerKeysProvider, apiProvider, soundsProvider, warehouseRepositoryProvider);
  }

  /**
   * Builds the view model directly from ready values, bypassing the providers.
   */
  public static StocktakeViewModel newInstance(BarcodeScanner scanner,
      ScannerKeyEventCollector scannerKeys, WaWiApiService api, SoundFeedback sounds,
      WarehouseRepository warehouseRepository) {
    return new StocktakeViewModel(scanner, scannerKeys, api, sounds, warehouseRepository);
  }
}
