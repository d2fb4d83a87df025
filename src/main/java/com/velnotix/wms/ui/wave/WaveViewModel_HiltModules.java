/*
 * Registers WaveViewModel with Hilt's view model maps through two modules that share the same lazy
 * class key. KeyModule adds the class to the key set, and BindsModule maps that key to the
 * instance as a ViewModel.
 */
package com.velnotix.wms.ui.wave;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WaveViewModel_HiltModules {
  private WaveViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WaveViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean only marks presence; the map key carries the information.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(WaveViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(WaveViewModel viewModel);
  }
}
