/*
 * Holds the class name string that keys BindsModule.binds. It must equal
 * ReturnAcceptanceViewModel's fully qualified name.
 */
package com.velnotix.wms.ui.returns;

public final class ReturnAcceptanceViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.velnotix.wms.ui.returns.ReturnAcceptanceViewModel";

  static ReturnAcceptanceViewModel keepFieldType;
}
