/*
 * Supplies the key-set marker from KeyModule.provide as a Dagger factory. get delegates to the
 * static provide, and create always returns one shared instance. That instance lives in a nested
 * holder class, which the JVM initializes only on first access.
 */
package com.velnotix.wms.ui.wave;

import dagger.internal.Factory;

public final class WaveViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WaveViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WaveViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final WaveViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WaveViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
