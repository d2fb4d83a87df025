/*
 * Dagger factory for ScannerKeyEventCollector, which takes no dependencies. create() returns one
 * shared factory held in a lazily loaded holder class, while each get() still builds a new
 * collector.
 */
package com.velnotix.wms.data;

import dagger.internal.Factory;

public final class ScannerKeyEventCollector_Factory implements Factory<ScannerKeyEventCollector> {
  @Override
  public ScannerKeyEventCollector get() {
    return newInstance();
  }

  public static ScannerKeyEventCollector_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ScannerKeyEventCollector newInstance() {
    return new ScannerKeyEventCollector();
  }

  private static final class InstanceHolder {
    static final ScannerKeyEventCollector_Factory INSTANCE = new ScannerKeyEventCollector_Factory();
  }
}
