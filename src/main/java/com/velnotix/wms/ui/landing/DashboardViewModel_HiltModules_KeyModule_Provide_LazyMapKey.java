/*
 * Holds DashboardViewModel's class name as the lazy key of the KeyModule entry, with a field whose
 * type keeps the class referenced.
 */
package com.velnotix.wms.ui.landing;

public final class DashboardViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.velnotix.wms.ui.landing.DashboardViewModel";

  static DashboardViewModel keepFieldType;
}
