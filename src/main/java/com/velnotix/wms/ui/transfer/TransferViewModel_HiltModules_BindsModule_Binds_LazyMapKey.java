/*
 * Holds TransferViewModel's class name as text for the binds entry's lazy map key.
 */
package com.velnotix.wms.ui.transfer;

public final class TransferViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.velnotix.wms.ui.transfer.TransferViewModel";

  static TransferViewModel keepFieldType;
}
