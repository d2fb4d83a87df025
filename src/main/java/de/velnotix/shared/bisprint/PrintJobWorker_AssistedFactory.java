/*
 * Declares the assisted factory type through which PrintJobWorker is created from a context and
 * worker parameters.
 */
package de.velnotix.shared.bisprint;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface PrintJobWorker_AssistedFactory extends WorkerAssistedFactory<PrintJobWorker> {
}
