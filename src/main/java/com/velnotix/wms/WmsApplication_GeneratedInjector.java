/*
 * Declares the hook through which the singleton component injects WmsApplication.
 */
package com.velnotix.wms;

public interface WmsApplication_GeneratedInjector {
  void injectWmsApplication(WmsApplication wmsApplication);
}
