/*
 * Fills three fields of an already created WmsFCMService: its settings repository, API service and
 * token manager. injectMembers resolves each provider and writes the value through a static helper
 * that assigns the field directly, so those fields must be reachable from this package. The
 * service object itself is made elsewhere, and these fields keep their defaults until
 * injectMembers runs.
 */
package com.velnotix.wms.data;

import dagger.MembersInjector;
import dagger.internal.Provider;

import de.velnotix.shared.wawi.WaWiApiService;
import de.velnotix.shared.wawi.WaWiTokenManager;

public final class WmsFCMService_MembersInjector implements MembersInjector<WmsFCMService> {
  private final Provider<MdeSettingsRepository> mdeSettingsRepositoryProvider;

  private final Provider<WaWiApiService> apiProvider;

  private final Provider<WaWiTokenManager> tokenManagerProvider;

  public WmsFCMService_MembersInjector(
      Provider<MdeSettingsRepository> mdeSettingsRepositoryProvider,
      Provider<WaWiApiService> apiProvider, Provider<WaWiTokenManager> tokenManagerProvider) {
    this.mdeSettingsRepositoryProvider = mdeSettingsRepositoryProvider;
    this.apiProvider = apiProvider;
    this.tokenManagerProvider = tokenManagerProvider;
  }

  public static MembersInjector<WmsFCMService> create(
      Provider<MdeSettingsRepository> mdeSettingsRepositoryProvider,
      Provider<WaWiApiService> apiProvider, Provider<WaWiTokenManager> tokenManagerProvider) {
    return new WmsFCMService_MembersInjector(mdeSettingsRepositoryProvider, apiProvider, tokenManagerProvider);
  }

  @Override
  public void injectMembers(WmsFCMService instance) {
    // Fields are set in this fixed order. If a provider throws, fields set before it stay assigned
    // and the later ones are left untouched.
    injectMdeSettingsRepository(instance, mdeSettingsRepositoryProvider.get());
    injectApi(instance, apiProvider.get());
    injectTokenManager(instance, tokenManagerProvider.get());
  }

  public static void injectMdeSettingsRepository(WmsFCMService instance,
      MdeSettingsRepository mdeSettingsRepository) {
    instance.mdeSettingsRepository = mdeSettingsRepository;
  }

  public static void injectApi(WmsFCMService instance, WaWiApiService api) {
    instance.api = api;
  }

  public static void injectTokenManager(WmsFCMService instance, WaWiTokenManager tokenManager) {
    instance.tokenManager = tokenManager;
  }
}
