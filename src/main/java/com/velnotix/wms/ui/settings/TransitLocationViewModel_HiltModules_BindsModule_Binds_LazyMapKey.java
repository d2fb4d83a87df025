/*
 * Holds the view model's class name as text for the lazy map key of the binds entry.
 */
package com.velnotix.wms.ui.settings;

public final class TransitLocationViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.velnotix.wms.ui.settings.TransitLocationViewModel";

  static TransitLocationViewModel keepFieldType;
}
