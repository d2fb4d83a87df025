/*
 * Builds ReturnAcceptanceViewModel instances from five providers. Each get call reads every
 * provider once, in constructor-parameter order, and passes the values to newInstance, which calls
 * the constructor. Apart from the providers nothing is stored, so each get yields a new view
 * model.
 */
package com.velnotix.wms.ui.returns;

import com.velnotix.wms.data.ScannerKeyEventCollector;
import com.velnotix.wms.data.SoundFeedback;
import com.velnotix.wms.data.WarehouseRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.scanner.BarcodeScanner;
import de.velnotix.shared.wawi.WaWiApiService;

public final class ReturnAcceptanceViewModel_Factory implements Factory<ReturnAcceptanceViewModel> {
  /**
   * Holding providers instead of values defers fetching each dependency until get runs.
   */
  private final Provider<BarcodeScanner> scannerProvider;

  private final Provider<ScannerKeyEventCollector> scannerKeysProvider;

  private final Provider<WaWiApiService> apiProvider;

  private final Provider<SoundFeedback> soundsProvider;

  private final Provider<WarehouseRepository> warehouseRepositoryProvider;

  public ReturnAcceptanceViewModel_Factory(Provider<BarcodeScanner> scannerProvider,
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
  public ReturnAcceptanceViewModel get() {
    // The five parameter types all differ, so an argument in the wrong position fails to compile
    // instead of wiring the wrong dependency.
    return newInstance(scannerProvider.get(), scannerKeysProvider.get(), apiProvider.get(), soundsProvider.get(), warehouseRepositoryProvider.get());
  }

  public static ReturnAcceptanceViewModel_Factory create(
      Provider<BarcodeScanner> scannerProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider, Provider<WaWiApiService> apiProvider,
      Provider<SoundFeedback> soundsProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider) {
    // A static shorthand for the constructor.
    return new ReturnAcceptanceViewModel_Factory(scannerProvider, scannerKeysProvider, apiProvider, soundsProvider, warehouseRepositoryProvider);
  }

  public static ReturnAcceptanceViewModel newInstance(BarcodeScanner scanner,
      ScannerKeyEventCollector scannerKeys, WaWiApiService api, SoundFeedback sounds,
      WarehouseRepository warehouseRepository) {
    // Callers that already hold all five dependencies can use this directly and skip the
    // providers.
    return new ReturnAcceptanceViewModel(scanner, scannerKeys, api, sounds, warehouseRepository);
  }
}
