/*
 * Declares the assisted factory type through which PackCompletionWorker is created from a context
 * and worker parameters.
 */
package com.velnotix.wms.work;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface PackCompletionWorker_AssistedFactory extends WorkerAssistedFactory<PackCompletionWorker> {
}
