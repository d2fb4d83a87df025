/*
 * Wraps KeyModule.provide as a Factory of Boolean. create always returns the single instance held
 * in InstanceHolder, which the JVM initializes once on first access.
 */
package com.velnotix.wms.ui.returns;

import dagger.internal.Factory;

public final class ReturnAcceptanceViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the constant true on every call.
    return provide();
  }

  public static ReturnAcceptanceViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ReturnAcceptanceViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ReturnAcceptanceViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ReturnAcceptanceViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
