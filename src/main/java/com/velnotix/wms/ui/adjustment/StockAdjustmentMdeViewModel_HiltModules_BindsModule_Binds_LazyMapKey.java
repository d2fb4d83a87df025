/*
 * Holds the view model's fully qualified class name as the string form of the BindsModule map key.
 */
package com.velnotix.wms.ui.adjustment;

public final class StockAdjustmentMdeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static StockAdjustmentMdeViewModel keepFieldType;

  public static String lazyClassKeyName = "com.velnotix.wms.ui.adjustment.StockAdjustmentMdeViewModel";
}
