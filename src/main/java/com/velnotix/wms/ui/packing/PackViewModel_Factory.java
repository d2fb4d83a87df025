/*
 * Builds a PackViewModel for Dagger from eight providers covering the barcode scanner, the scanner
 * key events, the API service, sound feedback, the warehouse repository, the pending pack
 * completion DAO, the label printer and an Android Context. get() reads every provider once per
 * call and passes the values, in the constructor's order, to newInstance. create() and the public
 * constructor only store the providers, so this factory keeps no instances and each get() returns
 * a new view model.
 */
package com.velnotix.wms.ui.packing;

import android.content.Context;

import com.velnotix.wms.data.ScannerKeyEventCollector;
import com.velnotix.wms.data.SoundFeedback;
import com.velnotix.wms.data.WarehouseRepository;
import com.velnotix.wms.data.db.PendingPackCompletionDao;
import com.velnotix.wms.data.printing.LabelPrinter;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.scanner.BarcodeScanner;
import de.velnotix.shared.wawi.WaWiApiService;

public final class PackViewModel_Factory implements Factory<PackViewModel> {
  private final Provider<BarcodeScanner> scannerProvider;

  private final Provider<ScannerKeyEventCollector> scannerKeysProvider;

  private final Provider<WaWiApiService> apiProvider;

  private final Provider<SoundFeedback> soundsProvider;

  private final Provider<WarehouseRepository> warehouseRepositoryProvider;

  private final Provider<PendingPackCompletionDao> pendingCompletionsProvider;

  private final Provider<LabelPrinter> labelPrinterProvider;

  /**
   * Which Context arrives here, application or otherwise, is decided by the Context binding in the
   * component, not by this factory.
   */
  private final Provider<Context> contextProvider;

  public PackViewModel_Factory(Provider<BarcodeScanner> scannerProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider, Provider<WaWiApiService> apiProvider,
      Provider<SoundFeedback> soundsProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider,
      Provider<PendingPackCompletionDao> pendingCompletionsProvider,
      Provider<LabelPrinter> labelPrinterProvider, Provider<Context> contextProvider) {
    this.scannerProvider = scannerProvider;
    this.scannerKeysProvider = scannerKeysProvider;
    this.apiProvider = apiProvider;
    this.soundsProvider = soundsProvider;
    this.warehouseRepositoryProvider = warehouseRepositoryProvider;
    this.pendingCompletionsProvider = pendingCompletionsProvider;
    this.labelPrinterProvider = labelPrinterProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public PackViewModel get() {
    // Providers are read left to right in constructor order. Any provider that builds its object
    // lazily therefore does so in this sequence on each call.
    return newInstance(scannerProvider.get(), scannerKeysProvider.get(), apiProvider.get(), soundsProvider.get(), warehouseRepositoryProvider.get(), pendingCompletionsProvider.get(), labelPrinterProvider.get(), contextProvider.get());
  }

  public static PackViewModel_Factory create(Provider<BarcodeScanner> scannerProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider, Provider<WaWiApiService> apiProvider,
      Provider<SoundFeedback> soundsProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider,
      Provider<PendingPackCompletionDao> pendingCompletionsProvider,
      Provider<LabelPrinter> labelPrinterProvider, Provider<Context> contextProvider) {
    return new PackViewModel_Factory(scannerProvider, scannerKeysProvider, apiProvider, soundsProvider, warehouseRepositoryProvider, pendingCompletionsProvider, labelPrinterProvider, contextProvider);
  }

  /**
   * Parameters follow the PackViewModel constructor exactly. Every type is distinct, so reordering
   * them here or in get() fails at compile time.
   */
  public static PackViewModel newInstance(BarcodeScanner scanner,
      ScannerKeyEventCollector scannerKeys, WaWiApiService api, SoundFeedback sounds,
      WarehouseRepository warehouseRepository, PendingPackCompletionDao pendingCompletions,
      LabelPrinter labelPrinter, Context context) {
    return new PackViewModel(scanner, scannerKeys, api, sounds, warehouseRepository, pendingCompletions, labelPrinter, context);
  }
}
