/*
 * Injects MainActivity's fields: the constructor stores three providers, and injectMembers takes
 * one value from each and assigns it directly to the activity, so those fields must be visible
 * within this package. Each static inject method sets a single field on its own.
 */
package com.velnotix.wms;

import com.velnotix.wms.data.DataWedgeBridge;
import com.velnotix.wms.data.ScannerKeyEventCollector;

import dagger.MembersInjector;
import dagger.internal.Provider;

import de.velnotix.shared.wawi.WaWiTokenManager;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<ScannerKeyEventCollector> scannerKeysProvider;

  private final Provider<DataWedgeBridge> dataWedgeBridgeProvider;

  private final Provider<WaWiTokenManager> tokenManagerProvider;

  public MainActivity_MembersInjector(
      Provider<ScannerKeyEventCollector> scannerKeysProvider,
      Provider<DataWedgeBridge> dataWedgeBridgeProvider,
      Provider<WaWiTokenManager> tokenManagerProvider) {
    this.scannerKeysProvider = scannerKeysProvider;
    this.dataWedgeBridgeProvider = dataWedgeBridgeProvider;
    this.tokenManagerProvider = tokenManagerProvider;
  }

  /**
   * Only wraps the constructor and adds no checks or caching.
   */
  public static MembersInjector<MainActivity> create(
      Provider<ScannerKeyEventCollector> scannerKeysProvider,
      Provider<DataWedgeBridge> dataWedgeBridgeProvider,
      Provider<WaWiTokenManager> tokenManagerProvider) {
    return new MainActivity_MembersInjector(scannerKeysProvider, dataWedgeBridgeProvider, tokenManagerProvider);
  }

  /**
   * Providers are queried in this order: scanner keys, DataWedge bridge, token manager. An
   * exception from one leaves the later fields unassigned.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    injectScannerKeys(instance, scannerKeysProvider.get());
    injectDataWedgeBridge(instance, dataWedgeBridgeProvider.get());
    injectTokenManager(instance, tokenManagerProvider.get());
  }

  public static void injectScannerKeys(MainActivity instance,
      ScannerKeyEventCollector scannerKeys) {
    instance.scannerKeys = scannerKeys;
  }

  public static void injectDataWedgeBridge(MainActivity instance, DataWedgeBridge dataWedgeBridge) {
    instance.dataWedgeBridge = dataWedgeBridge;
  }

  public static void injectTokenManager(MainActivity instance, WaWiTokenManager tokenManager) {
    instance.tokenManager = tokenManager;
  }
}
