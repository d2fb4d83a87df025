/*
 * Builds ArticleInfoViewModel instances for Dagger from five providers: context, API service,
 * warehouse repository, sound feedback and scanner key events. Construction only stores the
 * providers. get() resolves all five in constructor order and routes them through newInstance to
 * the view model constructor.
 */
package com.velnotix.wms.ui.articleinfo;

import android.content.Context;

import com.velnotix.wms.data.ScannerKeyEventCollector;
import com.velnotix.wms.data.SoundFeedback;
import com.velnotix.wms.data.WarehouseRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.wawi.WaWiApiService;

public final class ArticleInfoViewModel_Factory implements Factory<ArticleInfoViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<WaWiApiService> apiProvider;

  private final Provider<WarehouseRepository> warehouseRepositoryProvider;

  private final Provider<SoundFeedback> soundsProvider;

  private final Provider<ScannerKeyEventCollector> scannerKeysProvider;

  public ArticleInfoViewModel_Factory(Provider<Context> contextProvider,
      Provider<WaWiApiService> apiProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider,
      Provider<SoundFeedback> soundsProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.warehouseRepositoryProvider = warehouseRepositoryProvider;
    this.soundsProvider = soundsProvider;
    this.scannerKeysProvider = scannerKeysProvider;
  }

  @Override
  public ArticleInfoViewModel get() {
    // Every call yields a new ArticleInfoViewModel. The context and services come from whatever
    // scope their providers use.
    return newInstance(contextProvider.get(), apiProvider.get(), warehouseRepositoryProvider.get(), soundsProvider.get(), scannerKeysProvider.get());
  }

  /**
   * Stores the five providers in a new factory without resolving any of them.
   */
  public static ArticleInfoViewModel_Factory create(Provider<Context> contextProvider,
      Provider<WaWiApiService> apiProvider,
      Provider<WarehouseRepository> warehouseRepositoryProvider,
      Provider<SoundFeedback> soundsProvider,
      Provider<ScannerKeyEventCollector> scannerKeysProvider) {
    return new ArticleInfoViewModel_Factory(contextProvider, apiProvider, warehouseRepositoryProvider, soundsProvider, scannerKeysProvider);
  }

  /**
   * Constructs the view model directly from supplied dependencies. It is used by get() and can
   * also be called without any providers.
   */
  public static ArticleInfoViewModel newInstance(Context context, WaWiApiService api,
      WarehouseRepository warehouseRepository, SoundFeedback sounds,
      ScannerKeyEventCollector scannerKeys) {
    return new ArticleInfoViewModel(context, api, warehouseRepository, sounds, scannerKeys);
  }
}
