/*
 * Adds the print worker's assisted factory to a map keyed by its fully qualified class name. The
 * key must equal that class name for the lookup to succeed.
 */
package de.velnotix.shared.bisprint;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface PrintJobWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("de.velnotix.shared.bisprint.PrintJobWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      PrintJobWorker_AssistedFactory factory);
}
