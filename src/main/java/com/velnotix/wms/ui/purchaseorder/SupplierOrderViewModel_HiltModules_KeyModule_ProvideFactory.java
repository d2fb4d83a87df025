/*
 * Exposes the SupplierOrderViewModel key-set entry as a Dagger factory: get and provide both
 * return the module's constant true, and create hands out one shared instance.
 */
package com.velnotix.wms.ui.purchaseorder;

import dagger.internal.Factory;

public final class SupplierOrderViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SupplierOrderViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SupplierOrderViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers creating the single instance until create first reads it.
   */
  private static final class InstanceHolder {
    static final SupplierOrderViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SupplierOrderViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
