/*
 * Creates LabelPrintViewModel objects for Dagger from four providers: context, barcode scanner,
 * scanner key events and API service. get() asks each provider once per call, in constructor
 * order, and hands the values to newInstance.
 */
package com.velnotix.wms.ui.label;

import android.content.Context;

import com.velnotix.wms.data.ScannerKeyEventCollector;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.scanner.BarcodeScanner;
import de.velnotix.shared.wawi.WaWiApiService;

public final class LabelPrintViewModel_Factory implements Factory<LabelPrintViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<BarcodeScanner> scannerProvider;

  private final Provider<ScannerKeyEventCollector> scannerKeysProvider;

  private final Provider<WaWiApiService> apiProvider;

  public LabelPrintViewModel_Factory(Provider<Context> contextProvider,
      Provider<BarcodeScanner> scannerProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider,
      Provider<WaWiApiService> apiProvider) {
    this.contextProvider = contextProvider;
    this.scannerProvider = scannerProvider;
    this.scannerKeysProvider = scannerKeysProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public LabelPrintViewModel get() {
    // A new view model is built on each call, so holding onto the factory does not cache any
    // instance.
    return newInstance(contextProvider.get(), scannerProvider.get(), scannerKeysProvider.get(), apiProvider.get());
  }

  /**
   * Wraps the four providers without touching them; no dependency is created here.
   */
  public static LabelPrintViewModel_Factory create(Provider<Context> contextProvider,
      Provider<BarcodeScanner> scannerProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider,
      Provider<WaWiApiService> apiProvider) {
    return new LabelPrintViewModel_Factory(contextProvider, scannerProvider, scannerKeysProvider, apiProvider);
  }

  /**
   * Direct construction path shared with get(); it accepts already-built dependencies in the same
   * order as the constructor.
   */
  public static LabelPrintViewModel newInstance(Context context, BarcodeScanner scanner,
      ScannerKeyEventCollector scannerKeys, WaWiApiService api) {
    return new LabelPrintViewModel(context, scanner, scannerKeys, api);
  }
}
