/*
 * Holds the class name that keys BindsModule.binds. It must equal ScanViewModel's full name.
 */
package com.velnotix.wms.ui.scan;

public final class ScanViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.velnotix.wms.ui.scan.ScanViewModel";

  static ScanViewModel keepFieldType;
}
