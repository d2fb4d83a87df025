/*
 * Supplies the KeyModule's constant true as a Dagger Boolean factory. get() and provide() both
 * forward to KeyModule.provide().
 */
package com.velnotix.wms.ui.landing;

import dagger.internal.Factory;

public final class WarehouseSelectorViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WarehouseSelectorViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WarehouseSelectorViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the JVM initialises INSTANCE once, on the first call to create(), so every
   * caller shares one stateless factory.
   */
  private static final class InstanceHolder {
    static final WarehouseSelectorViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WarehouseSelectorViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
