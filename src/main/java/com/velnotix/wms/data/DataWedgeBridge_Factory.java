/*
 * Builds DataWedgeBridge objects for Dagger. get() pulls a Context and a ScannerKeyEventCollector
 * from the two stored providers and passes them to newInstance, which calls the constructor.
 * Nothing is cached here, so each get() call yields a new bridge.
 */
package com.velnotix.wms.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DataWedgeBridge_Factory implements Factory<DataWedgeBridge> {
  private final Provider<Context> contextProvider;

  private final Provider<ScannerKeyEventCollector> collectorProvider;

  public DataWedgeBridge_Factory(Provider<Context> contextProvider,
      Provider<ScannerKeyEventCollector> collectorProvider) {
    this.contextProvider = contextProvider;
    this.collectorProvider = collectorProvider;
  }

  @Override
  public DataWedgeBridge get() {
    // Both providers are resolved at each get(), context first, matching the constructor's
    // parameter order.
    return newInstance(contextProvider.get(), collectorProvider.get());
  }

  public static DataWedgeBridge_Factory create(Provider<Context> contextProvider,
      Provider<ScannerKeyEventCollector> collectorProvider) {
    return new DataWedgeBridge_Factory(contextProvider, collectorProvider);
  }

  public static DataWedgeBridge newInstance(Context context, ScannerKeyEventCollector collector) {
    return new DataWedgeBridge(context, collector);
  }
}
