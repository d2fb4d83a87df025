/*
 * Exposes KeyModule.provide() as a Dagger Factory of Boolean. Because the factory has no state,
 * create() hands out one shared instance.
 */
package com.velnotix.wms.ui.adjustment;

import dagger.internal.Factory;

public final class StockAdjustmentMdeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxes the primitive true from provide().
    return provide();
  }

  public static StockAdjustmentMdeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class is initialised only on the first create() call, so the single instance is
    // built lazily and exactly once by JVM class loading.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StockAdjustmentMdeViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final StockAdjustmentMdeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StockAdjustmentMdeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
