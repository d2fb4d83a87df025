/*
 * Declares the hook through which the activity component injects MainActivity.
 */
package com.velnotix.wms;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
