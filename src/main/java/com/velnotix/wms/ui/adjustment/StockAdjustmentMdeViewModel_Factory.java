/*
 * Builds StockAdjustmentMdeViewModel instances for Dagger from six dependency providers. The
 * constructor and create() only store the providers, so nothing is resolved until get() runs.
 * get() then asks every provider for a value and passes the results to newInstance, which calls
 * the view model constructor. The provider fields, the get() arguments and the newInstance
 * parameters all follow the same order as that constructor.
 */
package com.velnotix.wms.ui.adjustment;

import com.velnotix.wms.data.MdeSettingsRepository;
import com.velnotix.wms.data.ScannerKeyEventCollector;
import com.velnotix.wms.data.SoundFeedback;
import com.velnotix.wms.data.WarehouseRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.scanner.BarcodeScanner;
import de.velnotix.shared.wawi.WaWiApiService;

public final class StockAdjustmentMdeViewModel_Factory implements Factory<StockAdjustmentMdeViewModel> {
  /**
   * The providers are kept unresolved and are only queried inside get(), so building the factory
   * never triggers creation of a scanner, repository or API client.
   */
  private final Provider<BarcodeScanner> scannerProvider;

  private final Provider<ScannerKeyEventCollector> scannerKeysProvider;

  private final Provider<WaWiApiService> apiProvider;

  private final Provider<SoundFeedback> soundsProvider;

  private final Provider<MdeSettingsRepository> mdeSettingsRepoProvider;

  private final Provider<WarehouseRepository> warehouseRepositoryProvider;

  public StockAdjustmentMdeViewModel_Factory(Provider<BarcodeScanner> scannerProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider, Provider<WaWiApiService> apiProvider,
      Provider<SoundFeedback> soundsProvider, Provider<MdeSettingsRepository> mdeSettingsRepoProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider) {
    this.scannerProvider = scannerProvider;
    this.scannerKeysProvider = scannerKeysProvider;
    this.apiProvider = apiProvider;
    this.soundsProvider = soundsProvider;
    this.mdeSettingsRepoProvider = mdeSettingsRepoProvider;
    this.warehouseRepositoryProvider = warehouseRepositoryProvider;
  }

  @Override
  public StockAdjustmentMdeViewModel get() {
    // Each call constructs a new view model. Whether the six dependencies are shared or freshly
    // made depends on how each provider is scoped, not on this method.
    return newInstance(scannerProvider.get(), scannerKeysProvider.get(), apiProvider.get(), soundsProvider.get(), mdeSettingsRepoProvider.get(), warehouseRepositoryProvider.get());
  }

  /**
   * Wraps the six providers in a new factory without calling any of them. This is equivalent to
   * the public constructor.
   */
  public static StockAdjustmentMdeViewModel_Factory create(
      Provider<BarcodeScanner> scannerProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider, Provider<WaWiApiService> apiProvider,
      Provider<SoundFeedback> soundsProvider, Provider<MdeSettingsRepository> mdeSettingsRepoProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider) {
    return new StockAdjustmentMdeViewModel_Factory(scannerProvider, scannerKeysProvider, apiProvider, soundsProvider, mdeSettingsRepoProvider, warehouseRepositoryProvider);
  }

  /**
   * Takes already-resolved dependencies and skips the providers entirely. get() delegates here, so
   * both paths reach the view model through one constructor call.
   */
  public static StockAdjustmentMdeViewModel newInstance(BarcodeScanner scanner,
      ScannerKeyEventCollector scannerKeys, WaWiApiService api, SoundFeedback sounds,
      MdeSettingsRepository mdeSettingsRepo, WarehouseRepository warehouseRepository) {
    return new StockAdjustmentMdeViewModel(scanner, scannerKeys, api, sounds, mdeSettingsRepo, warehouseRepository);
  }
}
