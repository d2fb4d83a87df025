/*
 * Holds the class name string that keys KeyModule.provide's map entry. It has to equal
 * ReturnAcceptanceViewModel's fully qualified name for the key to match.
 */
package com.velnotix.wms.ui.returns;

public final class ReturnAcceptanceViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.velnotix.wms.ui.returns.ReturnAcceptanceViewModel";

  static ReturnAcceptanceViewModel keepFieldType;
}
