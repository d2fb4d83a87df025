/*
 * Registers PackViewModel in Hilt's view model map. KeyModule adds the class to the key set, and
 * BindsModule maps the same class key to the PackViewModel instance as a ViewModel.
 */
package com.velnotix.wms.ui.packing;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PackViewModel_HiltModules {
  private PackViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PackViewModel.class)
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
    @LazyClassKey(PackViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PackViewModel viewModel);
  }
}
