/*
 * Creates TransferViewModel instances for Dagger from four providers: barcode scanner, scanner key
 * event collector, API service and sound feedback. The get method fetches one value from each in
 * that order and passes them to newInstance, which calls the constructor in the same order.
 */
package com.velnotix.wms.ui.transfer;

import com.velnotix.wms.data.ScannerKeyEventCollector;
import com.velnotix.wms.data.SoundFeedback;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.scanner.BarcodeScanner;
import de.velnotix.shared.wawi.WaWiApiService;

public final class TransferViewModel_Factory implements Factory<TransferViewModel> {
  private final Provider<BarcodeScanner> scannerProvider;

  private final Provider<ScannerKeyEventCollector> scannerKeysProvider;

  private final Provider<WaWiApiService> apiProvider;

  private final Provider<SoundFeedback> soundsProvider;

  public TransferViewModel_Factory(Provider<BarcodeScanner> scannerProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider,
      Provider<WaWiApiService> apiProvider, Provider<SoundFeedback> soundsProvider) {
    this.scannerProvider = scannerProvider;
    this.scannerKeysProvider = scannerKeysProvider;
    this.apiProvider = apiProvider;
    this.soundsProvider = soundsProvider;
  }

  @Override
  public TransferViewModel get() {
    // Each call asks every provider again and builds a new view model, and an exception from any
    // provider stops construction.
    return newInstance(scannerProvider.get(), scannerKeysProvider.get(), apiProvider.get(), soundsProvider.get());
  }

  /**
   * Wraps the providers in a new factory without calling any of them.
   */
  public static TransferViewModel_Factory create(Provider<BarcodeScanner> scannerProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider,
      Provider<WaWiApiService> apiProvider, Provider<SoundFeedback> soundsProvider) {
    return new TransferViewModel_Factory(scannerProvider, scannerKeysProvider, apiProvider, soundsProvider);
  }

  /**
   * Builds a view model from already resolved values, skipping the providers.
   */
  public static TransferViewModel newInstance(BarcodeScanner scanner,
      ScannerKeyEventCollector scannerKeys, WaWiApiService api, SoundFeedback sounds) {
    return new TransferViewModel(scanner, scannerKeys, api, sounds);
  }
}
