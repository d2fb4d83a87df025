/*
 * Turns a Retrofit instance into the WaWiApiService through NetworkModule.INSTANCE. get() resolves
 * the Retrofit provider at call time and delegates to the static provideWaWiApiService.
 */
package com.velnotix.wms.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import de.velnotix.shared.wawi.WaWiApiService;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideWaWiApiServiceFactory implements Factory<WaWiApiService> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideWaWiApiServiceFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public WaWiApiService get() {
    return provideWaWiApiService(retrofitProvider.get());
  }

  public static NetworkModule_ProvideWaWiApiServiceFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideWaWiApiServiceFactory(retrofitProvider);
  }

  public static WaWiApiService provideWaWiApiService(Retrofit retrofit) {
    // The module result passes through checkNotNullFromProvides, so a null service ends in an
    // exception here.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideWaWiApiService(retrofit));
  }
}
