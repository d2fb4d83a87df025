/*
 * Adds ReturnAcceptanceViewModel to Hilt's view model map under a lazy class key. BindsModule
 * exposes the injected instance as a ViewModel, and KeyModule enters the same key into the key set
 * with the value true.
 */
package com.velnotix.wms.ui.returns;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ReturnAcceptanceViewModel_HiltModules {
  private ReturnAcceptanceViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ReturnAcceptanceViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ReturnAcceptanceViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ReturnAcceptanceViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean is only a marker, because only the key's presence carries meaning.
      return true;
    }
  }
}
