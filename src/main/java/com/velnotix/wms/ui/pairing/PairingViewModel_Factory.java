/*
 * Builds a PairingViewModel for Dagger by asking the stored pairing-repository provider for a
 * repository on each get call and passing it to the view model's constructor.
 */
package com.velnotix.wms.ui.pairing;

import com.velnotix.wms.data.DevicePairingRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PairingViewModel_Factory implements Factory<PairingViewModel> {
  private final Provider<DevicePairingRepository> pairingRepositoryProvider;

  public PairingViewModel_Factory(Provider<DevicePairingRepository> pairingRepositoryProvider) {
    this.pairingRepositoryProvider = pairingRepositoryProvider;
  }

  @Override
  public PairingViewModel get() {
    // Each call creates a new view model, using whatever repository the provider returns at that
    // moment.
    return newInstance(pairingRepositoryProvider.get());
  }

  public static PairingViewModel_Factory create(
      Provider<DevicePairingRepository> pairingRepositoryProvider) {
    return new PairingViewModel_Factory(pairingRepositoryProvider);
  }

  public static PairingViewModel newInstance(DevicePairingRepository pairingRepository) {
    return new PairingViewModel(pairingRepository);
  }
}
