/*
 * Holds StartupViewModel's class name as text for the key-set entry's lazy map key.
 */
package com.velnotix.wms.ui.startup;

public final class StartupViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.velnotix.wms.ui.startup.StartupViewModel";

  static StartupViewModel keepFieldType;
}
