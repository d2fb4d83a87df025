/*
 * Registers WarehouseSelectorViewModel in Hilt's view model map. KeyModule adds the class to the
 * key set with a constant true value, and BindsModule maps the same class key to the instance as a
 * ViewModel.
 */
package com.velnotix.wms.ui.landing;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WarehouseSelectorViewModel_HiltModules {
  private WarehouseSelectorViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WarehouseSelectorViewModel.class)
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
    @LazyClassKey(WarehouseSelectorViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(WarehouseSelectorViewModel viewModel);
  }
}
