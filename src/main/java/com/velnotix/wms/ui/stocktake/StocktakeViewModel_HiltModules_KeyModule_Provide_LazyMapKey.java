/*
 * Holds StocktakeViewModel's class name as text for the key-set entry's lazy map key.
 */
package com.velnotix.wms.ui.stocktake;

public final class StocktakeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.velnotix.wms.ui.stocktake.StocktakeViewModel";

  static StocktakeViewModel keepFieldType;
}
