/*
 * Registers SupplierOrderViewModel in Hilt's view model map through two modules. BindsModule binds
 * the class as a ViewModel under its class key. KeyModule adds the same class key to the key set,
 * marking this model as one Hilt can inject.
 */
package com.velnotix.wms.ui.purchaseorder;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SupplierOrderViewModel_HiltModules {
  private SupplierOrderViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SupplierOrderViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SupplierOrderViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SupplierOrderViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
