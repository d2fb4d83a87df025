/*
 * Creates PackCompletionWorker instances by combining two per-call arguments, the application
 * context and WorkerParameters, with three injected dependencies: a pending pack completion DAO,
 * the API service and a label printer. get takes those two parameters directly because WorkManager
 * supplies them for each job. The injected parts come from providers that are queried on every
 * call.
 */
package com.velnotix.wms.work;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.velnotix.wms.data.db.PendingPackCompletionDao;
import com.velnotix.wms.data.printing.LabelPrinter;

import dagger.internal.Provider;

import de.velnotix.shared.wawi.WaWiApiService;

public final class PackCompletionWorker_Factory {
  private final Provider<PendingPackCompletionDao> daoProvider;

  private final Provider<WaWiApiService> apiProvider;

  private final Provider<LabelPrinter> labelPrinterProvider;

  public PackCompletionWorker_Factory(Provider<PendingPackCompletionDao> daoProvider,
      Provider<WaWiApiService> apiProvider, Provider<LabelPrinter> labelPrinterProvider) {
    this.daoProvider = daoProvider;
    this.apiProvider = apiProvider;
    this.labelPrinterProvider = labelPrinterProvider;
  }

  public PackCompletionWorker get(Context appContext, WorkerParameters workerParams) {
    // Providers are queried in constructor order, and a failing provider aborts the call before
    // any worker is constructed.
    return newInstance(appContext, workerParams, daoProvider.get(), apiProvider.get(), labelPrinterProvider.get());
  }

  public static PackCompletionWorker_Factory create(Provider<PendingPackCompletionDao> daoProvider,
      Provider<WaWiApiService> apiProvider, Provider<LabelPrinter> labelPrinterProvider) {
    return new PackCompletionWorker_Factory(daoProvider, apiProvider, labelPrinterProvider);
  }

  public static PackCompletionWorker newInstance(Context appContext, WorkerParameters workerParams,
      PendingPackCompletionDao dao, WaWiApiService api, LabelPrinter labelPrinter) {
    return new PackCompletionWorker(appContext, workerParams, dao, api, labelPrinter);
  }
}
