/*
 * Hook through which a component injects fields into a WmsFCMService.
 */
package com.velnotix.wms.data;

public interface WmsFCMService_GeneratedInjector {
  void injectWmsFCMService(WmsFCMService wmsFCMService);
}
