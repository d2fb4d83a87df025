/*
 * Creates StartupViewModel instances for Dagger from two providers, a token manager and a device
 * pairing repository. The get method fetches one value from each provider and passes them to
 * newInstance, which calls the constructor in that argument order.
 */
package com.velnotix.wms.ui.startup;

import com.velnotix.wms.data.DevicePairingRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.wawi.WaWiTokenManager;

public final class StartupViewModel_Factory implements Factory<StartupViewModel> {
  private final Provider<WaWiTokenManager> tokenManagerProvider;

  private final Provider<DevicePairingRepository> pairingRepositoryProvider;

  public StartupViewModel_Factory(Provider<WaWiTokenManager> tokenManagerProvider,
      Provider<DevicePairingRepository> pairingRepositoryProvider) {
    this.tokenManagerProvider = tokenManagerProvider;
    this.pairingRepositoryProvider = pairingRepositoryProvider;
  }

  @Override
  public StartupViewModel get() {
    // Providers are read on every call, so each view model gets whatever each provider returns at
    // that moment, and nothing is cached here.
    return newInstance(tokenManagerProvider.get(), pairingRepositoryProvider.get());
  }

  public static StartupViewModel_Factory create(
      Provider<WaWiTokenManager> tokenManagerProvider,
      Provider<DevicePairingRepository> pairingRepositoryProvider) {
    return new StartupViewModel_Factory(tokenManagerProvider, pairingRepositoryProvider);
  }

  public static StartupViewModel newInstance(WaWiTokenManager tokenManager,
      DevicePairingRepository pairingRepository) {
    return new StartupViewModel(tokenManager, pairingRepository);
  }
}
