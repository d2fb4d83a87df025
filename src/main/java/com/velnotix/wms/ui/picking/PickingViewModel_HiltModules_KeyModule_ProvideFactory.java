/*
 * Exposes the PickingViewModel key-set entry as a Dagger factory: get and provide both return the
 * module's constant true, and create hands out one shared instance.
 */
package com.velnotix.wms.ui.picking;

import dagger.internal.Factory;

public final class PickingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PickingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PickingViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers creating the single instance until create first reads it.
   */
  private static final class InstanceHolder {
    static final PickingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PickingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
