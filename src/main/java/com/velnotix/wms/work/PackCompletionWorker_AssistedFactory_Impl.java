/*
 * Implements the worker's assisted factory by forwarding the run-time context and WorkerParameters
 * to PackCompletionWorker_Factory, which adds the injected dependencies. Both static methods wrap
 * a new implementation in an InstanceFactory. They differ only in whether they return the
 * javax.inject or the Dagger Provider type.
 */
package com.velnotix.wms.work;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class PackCompletionWorker_AssistedFactory_Impl implements PackCompletionWorker_AssistedFactory {
  private final PackCompletionWorker_Factory delegateFactory;

  PackCompletionWorker_AssistedFactory_Impl(PackCompletionWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public PackCompletionWorker create(Context appContext, WorkerParameters workerParams) {
    // Every call yields a new worker, and the delegate queries its providers again each time.
    return delegateFactory.get(appContext, workerParams);
  }

  public static Provider<PackCompletionWorker_AssistedFactory> create(
      PackCompletionWorker_Factory delegateFactory) {
    return InstanceFactory.create(new PackCompletionWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<PackCompletionWorker_AssistedFactory> createFactoryProvider(
      PackCompletionWorker_Factory delegateFactory) {
    return InstanceFactory.create(new PackCompletionWorker_AssistedFactory_Impl(delegateFactory));
  }
}
