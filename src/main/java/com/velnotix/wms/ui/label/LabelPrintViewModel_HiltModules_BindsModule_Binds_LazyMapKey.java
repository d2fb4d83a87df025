/*
 * Carries the view model's fully qualified class name as the key string for the BindsModule entry.
 */
package com.velnotix.wms.ui.label;

public final class LabelPrintViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static LabelPrintViewModel keepFieldType;

  public static String lazyClassKeyName = "com.velnotix.wms.ui.label.LabelPrintViewModel";
}
