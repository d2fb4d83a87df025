/*
 * Supplies the boolean key-set marker for TransitLocationViewModel as a Dagger factory, delegating
 * to KeyModule.provide.
 */
package com.velnotix.wms.ui.settings;

import dagger.internal.Factory;

public final class TransitLocationViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TransitLocationViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TransitLocationViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers creating the shared stateless instance until create first runs, and
   * Java class initialization makes that creation happen once.
   */
  private static final class InstanceHolder {
    static final TransitLocationViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TransitLocationViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
