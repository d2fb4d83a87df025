/*
 * Supplies an OkHttpClient that NetworkModule builds from a WaWiTokenManager and a
 * DeviceTokenStore. get() resolves both providers and forwards them, in that order, to the
 * module's singleton INSTANCE, and the client is null-checked before it is returned. Nothing is
 * cached here, so each get() asks the module again.
 */
package com.velnotix.wms.di;

import com.velnotix.wms.data.DeviceTokenStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import de.velnotix.shared.wawi.WaWiTokenManager;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<WaWiTokenManager> tokenManagerProvider;

  private final Provider<DeviceTokenStore> deviceTokenStoreProvider;

  public NetworkModule_ProvideOkHttpClientFactory(Provider<WaWiTokenManager> tokenManagerProvider,
      Provider<DeviceTokenStore> deviceTokenStoreProvider) {
    this.tokenManagerProvider = tokenManagerProvider;
    this.deviceTokenStoreProvider = deviceTokenStoreProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(tokenManagerProvider.get(), deviceTokenStoreProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(
      Provider<WaWiTokenManager> tokenManagerProvider,
      Provider<DeviceTokenStore> deviceTokenStoreProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(tokenManagerProvider, deviceTokenStoreProvider);
  }

  /**
   * Both arguments are passed on as given. Only the returned client is checked, and a null result
   * raises an exception.
   */
  public static OkHttpClient provideOkHttpClient(WaWiTokenManager tokenManager,
      DeviceTokenStore deviceTokenStore) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(tokenManager, deviceTokenStore));
  }
}
