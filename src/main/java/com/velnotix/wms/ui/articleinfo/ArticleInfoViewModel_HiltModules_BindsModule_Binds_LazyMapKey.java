/*
 * Stores the view model's fully qualified class name as the BindsModule entry's key string.
 */
package com.velnotix.wms.ui.articleinfo;

public final class ArticleInfoViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ArticleInfoViewModel keepFieldType;

  public static String lazyClassKeyName = "com.velnotix.wms.ui.articleinfo.ArticleInfoViewModel";
}
