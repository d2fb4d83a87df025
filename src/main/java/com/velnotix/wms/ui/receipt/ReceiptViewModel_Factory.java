/*
 * Builds ReceiptViewModel instances for dependency injection from six providers. The constructor
 * or create stores the providers. Each get call asks every provider for a value, in
 * constructor-parameter order, and hands the values to newInstance, which calls the
 * ReceiptViewModel constructor. Nothing but the providers is stored, so each get returns a new
 * view model.
 */
package com.velnotix.wms.ui.receipt;

import com.velnotix.wms.data.MdeSettingsRepository;
import com.velnotix.wms.data.ScannerKeyEventCollector;
import com.velnotix.wms.data.SoundFeedback;
import com.velnotix.wms.data.WarehouseRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.scanner.BarcodeScanner;
import de.velnotix.shared.wawi.WaWiApiService;

public final class ReceiptViewModel_Factory implements Factory<ReceiptViewModel> {
  /**
   * The factory holds providers rather than values, so each get reads them again. Whether a
   * provider returns a shared object or a new one is decided by the provider, not here.
   */
  private final Provider<BarcodeScanner> scannerProvider;

  private final Provider<ScannerKeyEventCollector> scannerKeysProvider;

  private final Provider<WaWiApiService> apiProvider;

  private final Provider<SoundFeedback> soundsProvider;

  private final Provider<WarehouseRepository> warehouseRepositoryProvider;

  private final Provider<MdeSettingsRepository> mdeSettingsRepoProvider;

  public ReceiptViewModel_Factory(Provider<BarcodeScanner> scannerProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider, Provider<WaWiApiService> apiProvider,
      Provider<SoundFeedback> soundsProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider,
      Provider<MdeSettingsRepository> mdeSettingsRepoProvider) {
    this.scannerProvider = scannerProvider;
    this.scannerKeysProvider = scannerKeysProvider;
    this.apiProvider = apiProvider;
    this.soundsProvider = soundsProvider;
    this.warehouseRepositoryProvider = warehouseRepositoryProvider;
    this.mdeSettingsRepoProvider = mdeSettingsRepoProvider;
  }

  @Override
  public ReceiptViewModel get() {
    // The six parameter types all differ, so an argument in the wrong position fails to compile
    // instead of wiring the wrong dependency.
    return newInstance(scannerProvider.get(), scannerKeysProvider.get(), apiProvider.get(), soundsProvider.get(), warehouseRepositoryProvider.get(), mdeSettingsRepoProvider.get());
  }

  public static ReceiptViewModel_Factory create(Provider<BarcodeScanner> scannerProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider, Provider<WaWiApiService> apiProvider,
      Provider<SoundFeedback> soundsProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider,
      Provider<MdeSettingsRepository> mdeSettingsRepoProvider) {
    // create adds nothing beyond the constructor and gives callers a static entry point.
    return new ReceiptViewModel_Factory(scannerProvider, scannerKeysProvider, apiProvider, soundsProvider, warehouseRepositoryProvider, mdeSettingsRepoProvider);
  }

  public static ReceiptViewModel newInstance(BarcodeScanner scanner,
      ScannerKeyEventCollector scannerKeys, WaWiApiService api, SoundFeedback sounds,
      WarehouseRepository warehouseRepository, MdeSettingsRepository mdeSettingsRepo) {
    // Callers that already hold all six dependencies can call this directly and skip the
    // providers.
    return new ReceiptViewModel(scanner, scannerKeys, api, sounds, warehouseRepository, mdeSettingsRepo);
  }
}
