/*
 * Implements the print worker's assisted factory by passing the run-time context and
 * WorkerParameters to PrintJobWorker_Factory, which supplies the repository. Both static methods
 * wrap a new implementation in an InstanceFactory. They differ only in the Provider type they
 * return.
 */
package de.velnotix.shared.bisprint;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class PrintJobWorker_AssistedFactory_Impl implements PrintJobWorker_AssistedFactory {
  private final PrintJobWorker_Factory delegateFactory;

  PrintJobWorker_AssistedFactory_Impl(PrintJobWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public PrintJobWorker create(Context appContext, WorkerParameters workerParams) {
    // Every call yields a new worker, and the delegate fetches the repository from its provider
    // again.
    return delegateFactory.get(appContext, workerParams);
  }

  public static Provider<PrintJobWorker_AssistedFactory> create(
      PrintJobWorker_Factory delegateFactory) {
    return InstanceFactory.create(new PrintJobWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<PrintJobWorker_AssistedFactory> createFactoryProvider(
      PrintJobWorker_Factory delegateFactory) {
    return InstanceFactory.create(new PrintJobWorker_AssistedFactory_Impl(delegateFactory));
  }
}
