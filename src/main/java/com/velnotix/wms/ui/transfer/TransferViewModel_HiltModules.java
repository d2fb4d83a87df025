/*
 * Registers TransferViewModel with Hilt: KeyModule puts the class in the key set with a true
 * marker, and BindsModule maps the same class key to the instance typed as ViewModel.
 */
package com.velnotix.wms.ui.transfer;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TransferViewModel_HiltModules {
  private TransferViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TransferViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // This is a constant marker, and only the presence of the class key in the map carries
      // meaning.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TransferViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TransferViewModel vm);
  }
}
