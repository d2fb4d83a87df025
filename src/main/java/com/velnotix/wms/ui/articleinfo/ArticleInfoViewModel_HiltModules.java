/*
 * Makes ArticleInfoViewModel known to Hilt's view model lookup. KeyModule adds its lazy class key
 * to the key set with a constant true value, and BindsModule binds the same key to the view model,
 * upcast to ViewModel.
 */
package com.velnotix.wms.ui.articleinfo;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * The Hilt multi-binding modules for {@link ArticleInfoViewModel}.
 */
public final class ArticleInfoViewModel_HiltModules {
  private ArticleInfoViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ArticleInfoViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Abstract binding: Dagger supplies the ArticleInfoViewModel instance and no method code runs.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ArticleInfoViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ArticleInfoViewModel viewModel);
  }
}
