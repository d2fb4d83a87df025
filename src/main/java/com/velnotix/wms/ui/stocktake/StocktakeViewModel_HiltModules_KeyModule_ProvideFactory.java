/*
 * A Dagger factory for the StocktakeViewModel key-set marker, whose get and provide both return
 * the result of KeyModule.provide.
 */
package com.velnotix.wms.ui.stocktake;

import dagger.internal.Factory;

public final class StocktakeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StocktakeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns one shared instance, created lazily through the holder class, since the factory has
    // no state.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StocktakeViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final StocktakeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StocktakeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
