/*
 * Lets Dagger build DeviceTokenStore from a Context provider. get() resolves the context on each
 * call and newInstance passes it to the constructor, so every call returns a new store.
 */
package com.velnotix.wms.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DeviceTokenStore_Factory implements Factory<DeviceTokenStore> {
  private final Provider<Context> contextProvider;

  public DeviceTokenStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceTokenStore get() {
    return newInstance(contextProvider.get());
  }

  public static DeviceTokenStore_Factory create(Provider<Context> contextProvider) {
    return new DeviceTokenStore_Factory(contextProvider);
  }

  public static DeviceTokenStore newInstance(Context context) {
    return new DeviceTokenStore(context);
  }
}
