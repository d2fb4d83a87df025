/*
 * Holds the class name string that keys KeyModule.provide's entry. It must equal
 * ReceiptViewModel's fully qualified name.
 */
package com.velnotix.wms.ui.receipt;

public final class ReceiptViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.velnotix.wms.ui.receipt.ReceiptViewModel";

  static ReceiptViewModel keepFieldType;
}
