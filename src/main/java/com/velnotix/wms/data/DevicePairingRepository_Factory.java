/*
 * Supplies DevicePairingRepository objects to Dagger from four providers: an API service, a token
 * manager, a device token store and a device info provider. get() resolves all four and hands them
 * to newInstance, which calls the constructor directly, while create() only wraps the providers in
 * a new factory. Nothing is cached, so each get() builds a new repository.
 */
package com.velnotix.wms.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.wawi.WaWiApiService;
import de.velnotix.shared.wawi.WaWiTokenManager;

public final class DevicePairingRepository_Factory implements Factory<DevicePairingRepository> {
  private final Provider<WaWiApiService> apiProvider;

  private final Provider<WaWiTokenManager> tokenManagerProvider;

  private final Provider<DeviceTokenStore> deviceTokenStoreProvider;

  private final Provider<DeviceInfoProvider> deviceInfoProvider;

  public DevicePairingRepository_Factory(Provider<WaWiApiService> apiProvider,
      Provider<WaWiTokenManager> tokenManagerProvider,
      Provider<DeviceTokenStore> deviceTokenStoreProvider,
      Provider<DeviceInfoProvider> deviceInfoProvider) {
    this.apiProvider = apiProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.deviceTokenStoreProvider = deviceTokenStoreProvider;
    this.deviceInfoProvider = deviceInfoProvider;
  }

  @Override
  public DevicePairingRepository get() {
    // The four providers are resolved in constructor-parameter order at every call. If any of them
    // throws, the exception leaves get() before the repository is built.
    return newInstance(apiProvider.get(), tokenManagerProvider.get(), deviceTokenStoreProvider.get(), deviceInfoProvider.get());
  }

  public static DevicePairingRepository_Factory create(Provider<WaWiApiService> apiProvider,
      Provider<WaWiTokenManager> tokenManagerProvider,
      Provider<DeviceTokenStore> deviceTokenStoreProvider,
      Provider<DeviceInfoProvider> deviceInfoProvider) {
    return new DevicePairingRepository_Factory(apiProvider, tokenManagerProvider, deviceTokenStoreProvider, deviceInfoProvider);
  }

  public static DevicePairingRepository newInstance(WaWiApiService api,
      WaWiTokenManager tokenManager, DeviceTokenStore deviceTokenStore,
      DeviceInfoProvider deviceInfoProvider) {
    return new DevicePairingRepository(api, tokenManager, deviceTokenStore, deviceInfoProvider);
  }
}
