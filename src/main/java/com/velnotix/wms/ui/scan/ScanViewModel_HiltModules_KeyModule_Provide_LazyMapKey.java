/*
 * Holds the class name that keys KeyModule.provide. keepFieldType is never assigned, so it stays
 * null.
 */
package com.velnotix.wms.ui.scan;

public final class ScanViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.velnotix.wms.ui.scan.ScanViewModel";

  static ScanViewModel keepFieldType;
}
