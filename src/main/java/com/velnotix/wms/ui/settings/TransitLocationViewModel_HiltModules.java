/*
 * Registers TransitLocationViewModel with Hilt through two map contributions keyed by the view
 * model class. One marks the class as a known key, and the other binds the instance as a
 * ViewModel.
 */
package com.velnotix.wms.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TransitLocationViewModel_HiltModules {
  private TransitLocationViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TransitLocationViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The true value is only a marker, because the entry's key is what records the class.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TransitLocationViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TransitLocationViewModel vm);
  }
}
