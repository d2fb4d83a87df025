/*
 * Registers StocktakeViewModel with Hilt using two modules keyed by the class: one contributes a
 * key-set marker, and the other exposes the instance as a ViewModel.
 */
package com.velnotix.wms.ui.stocktake;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StocktakeViewModel_HiltModules {
  /**
   * The private constructor keeps the outer class, which only groups the nested modules, from
   * being instantiated.
   */
  private StocktakeViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(StocktakeViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(StocktakeViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(StocktakeViewModel vm);
  }
}
