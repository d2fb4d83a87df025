/*
 * Records the WaveViewModel class name that serves as the lazy key of the ViewModel map binding.
 */
package com.velnotix.wms.ui.wave;

public final class WaveViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static WaveViewModel keepFieldType;

  public static String lazyClassKeyName = "com.velnotix.wms.ui.wave.WaveViewModel";
}
