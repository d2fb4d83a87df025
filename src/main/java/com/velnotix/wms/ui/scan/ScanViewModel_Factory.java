/*
 * Builds ScanViewModel instances from a scanner provider and a sound provider. Each get reads both
 * providers and passes their values through newInstance to the constructor, so every call returns
 * a new view model.
 */
package com.velnotix.wms.ui.scan;

import com.velnotix.wms.data.SoundFeedback;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.scanner.BarcodeScanner;

public final class ScanViewModel_Factory implements Factory<ScanViewModel> {
  private final Provider<BarcodeScanner> scannerProvider;

  private final Provider<SoundFeedback> soundsProvider;

  public ScanViewModel_Factory(Provider<BarcodeScanner> scannerProvider,
      Provider<SoundFeedback> soundsProvider) {
    this.scannerProvider = scannerProvider;
    this.soundsProvider = soundsProvider;
  }

  @Override
  public ScanViewModel get() {
    return newInstance(scannerProvider.get(), soundsProvider.get());
  }

  public static ScanViewModel_Factory create(Provider<BarcodeScanner> scannerProvider,
      Provider<SoundFeedback> soundsProvider) {
    return new ScanViewModel_Factory(scannerProvider, soundsProvider);
  }

  public static ScanViewModel newInstance(BarcodeScanner scanner, SoundFeedback sounds) {
    // Callers that already have both dependencies can use this to skip the providers.
    return new ScanViewModel(scanner, sounds);
  }
}
