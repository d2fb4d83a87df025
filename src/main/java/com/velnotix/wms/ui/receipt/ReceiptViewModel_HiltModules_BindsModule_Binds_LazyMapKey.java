/*
 * Holds the class name string that keys BindsModule.binds' map entry.
 */
package com.velnotix.wms.ui.receipt;

public final class ReceiptViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.velnotix.wms.ui.receipt.ReceiptViewModel";

  static ReceiptViewModel keepFieldType;
}
