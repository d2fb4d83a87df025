/*
 * Holds WarehouseSelectorViewModel's class name as the lazy key of the Binds entry, with a field
 * whose type keeps the class referenced.
 */
package com.velnotix.wms.ui.landing;

public final class WarehouseSelectorViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.velnotix.wms.ui.landing.WarehouseSelectorViewModel";

  static WarehouseSelectorViewModel keepFieldType;
}
