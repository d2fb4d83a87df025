/*
 * Holds PackViewModel's class name as the lazy key of the Binds entry, with a field that keeps the
 * class referenced.
 */
package com.velnotix.wms.ui.packing;

public final class PackViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.velnotix.wms.ui.packing.PackViewModel";

  static PackViewModel keepFieldType;
}
