/*
 * Builds a LoginViewModel for Dagger from four providers: the API service, the token manager, the
 * sign-in helper and the device info. get() reads each provider once per call, in declaration
 * order, and passes the values to newInstance, which calls the constructor. create() and the
 * constructor only store the providers, so every get() yields a fresh view model.
 */
package com.velnotix.wms.ui.login;

import com.velnotix.wms.data.DeviceInfoProvider;
import com.velnotix.wms.data.GoogleSignInHelper;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.wawi.WaWiApiService;
import de.velnotix.shared.wawi.WaWiTokenManager;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<WaWiApiService> apiProvider;

  private final Provider<WaWiTokenManager> tokenManagerProvider;

  private final Provider<GoogleSignInHelper> googleSignInHelperProvider;

  private final Provider<DeviceInfoProvider> deviceInfoProvider;

  public LoginViewModel_Factory(Provider<WaWiApiService> apiProvider,
      Provider<WaWiTokenManager> tokenManagerProvider,
      Provider<GoogleSignInHelper> googleSignInHelperProvider,
      Provider<DeviceInfoProvider> deviceInfoProvider) {
    this.apiProvider = apiProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.googleSignInHelperProvider = googleSignInHelperProvider;
    this.deviceInfoProvider = deviceInfoProvider;
  }

  @Override
  public LoginViewModel get() {
    // Argument order must match newInstance's parameter list. All four types differ, so a swap
    // fails to compile rather than wiring the wrong object.
    return newInstance(apiProvider.get(), tokenManagerProvider.get(), googleSignInHelperProvider.get(), deviceInfoProvider.get());
  }

  public static LoginViewModel_Factory create(Provider<WaWiApiService> apiProvider,
      Provider<WaWiTokenManager> tokenManagerProvider,
      Provider<GoogleSignInHelper> googleSignInHelperProvider,
      Provider<DeviceInfoProvider> deviceInfoProvider) {
    return new LoginViewModel_Factory(apiProvider, tokenManagerProvider, googleSignInHelperProvider, deviceInfoProvider);
  }

  /**
   * Usable without providers, for example when the caller already holds the four dependencies. It
   * only forwards them to the constructor in the same order.
   */
  public static LoginViewModel newInstance(WaWiApiService api, WaWiTokenManager tokenManager,
      GoogleSignInHelper googleSignInHelper, DeviceInfoProvider deviceInfo) {
    return new LoginViewModel(api, tokenManager, googleSignInHelper, deviceInfo);
  }
}
