/*
 * Registers PickingViewModel in Hilt's view model map through two modules. BindsModule binds the
 * class as a ViewModel under its class key. KeyModule adds the same key to the key set, marking
 * the model as one Hilt can inject.
 */
package com.velnotix.wms.ui.picking;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PickingViewModel_HiltModules {
  private PickingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PickingViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PickingViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PickingViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
