/*
 * Holds the class name that keys the lazy map entry for the PickingViewModel binding.
 */
package com.velnotix.wms.ui.picking;

public final class PickingViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PickingViewModel keepFieldType;

  public static String lazyClassKeyName = "com.velnotix.wms.ui.picking.PickingViewModel";
}
