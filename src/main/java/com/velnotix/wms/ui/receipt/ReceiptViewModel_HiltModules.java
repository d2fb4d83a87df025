/*
 * Registers ReceiptViewModel in Hilt's view model map under a lazy class key. BindsModule maps
 * that key to the injected ReceiptViewModel as a ViewModel, and KeyModule puts the same key into
 * the key set.
 */
package com.velnotix.wms.ui.receipt;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ReceiptViewModel_HiltModules {
  private ReceiptViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ReceiptViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ReceiptViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ReceiptViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean is only a marker, because only the key's presence carries meaning.
      return true;
    }
  }
}
