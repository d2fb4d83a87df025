/*
 * Creates PrintJobWorker instances from the context and WorkerParameters passed in at run time,
 * plus a PrintJobRepository taken from the stored provider on every get call. create builds the
 * factory from a provider, and newInstance builds a worker from an existing repository.
 */
package de.velnotix.shared.bisprint;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.Provider;

public final class PrintJobWorker_Factory {
  private final Provider<PrintJobRepository> printJobRepositoryProvider;

  public PrintJobWorker_Factory(Provider<PrintJobRepository> printJobRepositoryProvider) {
    this.printJobRepositoryProvider = printJobRepositoryProvider;
  }

  public PrintJobWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams, printJobRepositoryProvider.get());
  }

  public static PrintJobWorker_Factory create(
      Provider<PrintJobRepository> printJobRepositoryProvider) {
    return new PrintJobWorker_Factory(printJobRepositoryProvider);
  }

  public static PrintJobWorker newInstance(Context appContext, WorkerParameters workerParams,
      PrintJobRepository printJobRepository) {
    return new PrintJobWorker(appContext, workerParams, printJobRepository);
  }
}
