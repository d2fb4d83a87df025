/*
 * Holds the class name that keys the lazy map entry for the PairingViewModel binding.
 */
package com.velnotix.wms.ui.pairing;

public final class PairingViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PairingViewModel keepFieldType;

  public static String lazyClassKeyName = "com.velnotix.wms.ui.pairing.PairingViewModel";
}
