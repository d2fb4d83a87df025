/*
 * Adapts the key-set contribution of ArticleInfoViewModel_HiltModules.KeyModule into a Boolean
 * Factory. It is served as a single shared instance because it carries no state.
 */
package com.velnotix.wms.ui.articleinfo;

import dagger.internal.Factory;

public final class ArticleInfoViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ArticleInfoViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The nested holder delays building the instance until the first call, then returns that same
    // object every time.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ArticleInfoViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ArticleInfoViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ArticleInfoViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
