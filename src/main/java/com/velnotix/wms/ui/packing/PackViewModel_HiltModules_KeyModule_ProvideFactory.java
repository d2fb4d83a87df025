/*
 * Supplies the KeyModule's constant true as a Dagger Boolean factory. get() and provide() both
 * forward to KeyModule.provide().
 */
package com.velnotix.wms.ui.packing;

import dagger.internal.Factory;

public final class PackViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PackViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PackViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initialises INSTANCE once, on first use of create(), so all callers share this
   * stateless factory.
   */
  private static final class InstanceHolder {
    static final PackViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PackViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
