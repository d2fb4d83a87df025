/*
 * Holds the fully qualified class name that keys the lazy map entry for the SupplierOrderViewModel
 * binding.
 */
package com.velnotix.wms.ui.purchaseorder;

public final class SupplierOrderViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SupplierOrderViewModel keepFieldType;

  public static String lazyClassKeyName = "com.velnotix.wms.ui.purchaseorder.SupplierOrderViewModel";
}
