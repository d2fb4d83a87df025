/*
 * Adds the worker's assisted factory to a map keyed by the worker's fully qualified class name.
 * The key string must match the class name exactly for a lookup by that name to find this factory.
 */
package com.velnotix.wms.work;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface PackCompletionWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.velnotix.wms.work.PackCompletionWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      PackCompletionWorker_AssistedFactory factory);
}
